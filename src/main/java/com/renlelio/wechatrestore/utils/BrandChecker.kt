package com.renlelio.wechatrestore.utils

/**
 * The brands whose phone backups the app can read.
 */
object BrandChecker {
    @JvmStatic
    fun isListedBrand() = RomUtils.isMiui() || RomUtils.isEmui() || RomUtils.isOppo() || RomUtils.isFlyme()
}
