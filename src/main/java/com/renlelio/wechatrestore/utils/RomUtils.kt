package com.renlelio.wechatrestore.utils

import android.os.Build

/**
 * Tells the phone's ROM from Build.MANUFACTURER or Build.BRAND, ignoring case.
 */
object RomUtils {
    private fun isMaker(vararg names: String) =
        names.any { it.equals(Build.MANUFACTURER, true) || it.equals(Build.BRAND, true) }

    @JvmStatic
    fun isMiui() = isMaker("Xiaomi", "Redmi")

    @JvmStatic
    fun isEmui() = isMaker("HUAWEI", "HONOR")

    @JvmStatic
    fun isOppo() = isMaker("OPPO")

    @JvmStatic
    fun isFlyme() = isMaker("Meizu")
}
