package com.renlelio.wechatrestore.utils

import java.io.File
import java.io.IOException

object FileUtils {

    /**
     * Copies srcPath to dirPath/newName, overwriting; false on any IOException.
     */
    fun copyFile(srcPath: String, newName: String, dirPath: String): Boolean {
        return try {
            File(dirPath).mkdirs()
            File(srcPath).copyTo(File(dirPath, newName), true)
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Copies under the source's own name, adding ".ext" unless the name already ends with it.
     */
    fun saveFile(srcPath: String, ext: String, dirPath: String): Boolean {
        val name = File(srcPath).name
        return copyFile(srcPath, if (name.endsWith(".$ext")) name else "$name.$ext", dirPath)
    }
}
