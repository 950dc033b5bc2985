/*
 * Builds ACTION_VIEW intents that open a local file in another app under a fixed Word, Excel,
 * PowerPoint or PDF MIME type, whatever the file's extension. isIntentAvailable lets a caller
 * check that some activity handles such an intent before starting it.
 */
package com.renlelio.wechatrestore.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.content.FileProvider
import java.io.File

object OfficeIntents {

    fun createWordIntent(context: Context, path: String): Intent = createIntent(context, path, "application/msword")

    fun createExcelIntent(context: Context, path: String): Intent = createIntent(context, path, "application/vnd.ms-excel")

    fun createPptIntent(context: Context, path: String): Intent = createIntent(context, path, "application/vnd.ms-powerpoint")

    fun createPdfIntent(context: Context, path: String): Intent = createIntent(context, path, "application/pdf")

    fun isIntentAvailable(context: Context, intent: Intent): Boolean =
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    /**
     * A content Uri from the app's FileProvider, since file:// Uris may not leave the app.
     */
    private fun createIntent(context: Context, path: String, type: String): Intent {
        // The authority is the package name plus .fileprovider, which must match the provider
        // declared in the manifest; getUriForFile throws IllegalArgumentException for a path
        // outside its configured roots.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
        return Intent(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(uri, type)
        }
    }
}
