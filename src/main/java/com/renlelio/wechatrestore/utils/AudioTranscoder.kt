package com.renlelio.wechatrestore.utils

import android.os.Handler
import android.os.Looper
import com.renlelio.wechatrestore.a.ResultCallback
import java.io.File

/**
 * No served library decodes AMR or WeChat's SILK, and the platform player plays AMR as is.
 * So this only reads the header: "#!AMR" -> onSuccess(0, path); SILK or unreadable -> onFailure.
 * Callbacks come on the main thread.
 */
object AudioTranscoder {

    fun convertAmrToMp3(path: String?, cb: ResultCallback) {
        Thread {
            val code = try {
                val head = ByteArray(10)
                val n = File(path).inputStream().use { it.read(head) }
                val text = String(head, 0, maxOf(n, 0), Charsets.ISO_8859_1)
                when {
                    text.startsWith("#!AMR") -> 0
                    text.contains("#!SILK") -> 2
                    else -> 3
                }
            } catch (e: Exception) {
                1
            }
            Handler(Looper.getMainLooper()).post {
                if (code == 0) cb.onSuccess(0, path) else cb.onFailure(code, path ?: "")
            }
        }.start()
    }
}
