/*
 * Hashes the string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters,
 * or an empty string if hashing throws.
 */
package com.renlelio.wechatrestore.utils

import java.security.MessageDigest

object Md5Utils {
    fun md5(text: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            val sb = StringBuffer()
            val messageDigest = md.digest(text.toByteArray())

            //  缓存的是16进制的数据
            for (b in messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"). A value like
                // 10 gives "a" and is padded to "0a".
                var str = Integer.toHexString(0xFF and b.toInt())
                if (str.length < 2) {
                    str = "0$str"
                }
                sb.append(str)
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
