package com.renlelio.wechatrestore.utils

import android.content.Context
import android.content.pm.PackageManager

object ChannelUtils {
    /**
     * The manifest's UMENG_CHANNEL meta-data, or "official" when it is missing.
     */
    @JvmStatic
    fun getChannel(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("UMENG_CHANNEL") ?: "official"
    }
}
