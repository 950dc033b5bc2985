/*
 * Reads and writes single values in the private preferences file named flags, each write applied
 * asynchronously with apply(); a missing key reads as false, 0 or an empty set.
 */
package com.renlelio.wechatrestore.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlelio.wechatrestore.BaseApplication

/**
 * Small flags and values kept in the app's SharedPreferences. Java reaches it as FlagStore.store.
 */
object FlagStore {
    @JvmField
    val store = this

    /**
     * Looked up through BaseApplication.context on each access rather than cached.
     */
    private val prefs: SharedPreferences
        get() = BaseApplication.context.getSharedPreferences("flags", Context.MODE_PRIVATE)

    fun putFlag(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun isFlagged(key: String) = prefs.getBoolean(key, false)

    fun getLong(key: String) = prefs.getLong(key, 0)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getInt(key: String) = prefs.getInt(key, 0)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * Copied into a new HashSet so a caller can change the result without touching the set the
     * preferences returned.
     */
    fun getStringSet(key: String): MutableSet<String> = HashSet(prefs.getStringSet(key, emptySet()))

    fun putStringSet(key: String, value: Set<String>) = prefs.edit().putStringSet(key, value).apply()
}
