/*
 * Sends one suggestion to the server as an HTTP GET that carries the current user id and the
 * URL-encoded text, and is meant to run off the main thread.
 */
package com.renlelio.wechatrestore.dialog

import com.renlelio.wechatrestore.b.UserManager
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import java.net.URLEncoder

class SuggestionPostTask(private val suggest: String?) : Runnable {
    override fun run() {
        val httpClient = DefaultHttpClient()
        val user = UserManager.getInstance()
        // A null suggestion skips encoding and appears as the text null in the query.
        val url = "https://service.example/api/Propose/addProposeRecord?userid=" + user.getUserId() +
                "&suggest=" + suggest?.let { URLEncoder.encode(it, "UTF-8") }

        val get = HttpGet(url)
        try {
            httpClient.execute(get)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            httpClient.connectionManager.shutdown()
        }
    }
}
