/*
 * Null-tolerant string helpers; ellipsize("abcdef", 4) gives "abcd…", and a null gives "".
 */
package com.renlelio.wechatrestore.utils

object StringUtils {

    @JvmStatic
    fun isEmpty(s: String?): Boolean = s == null || s.isEmpty()

    @JvmStatic
    fun isNotEmpty(s: String?): Boolean = !isEmpty(s)

    @JvmStatic
    fun ellipsize(s: String?, max: Int): String {
        if (s == null) return ""
        return if (s.length > max) s.substring(0, max) + "…" else s
    }
}
