package com.renlelio.wechatrestore.utils

import android.os.SystemClock

/**
 * Double-tap guard: true at most once a second.
 */
object ActionGuard {
    private var lastTime = 0L

    @JvmStatic
    fun canProceed(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastTime != 0L && now >= lastTime && now - lastTime < 1000) {
            return false
        }
        lastTime = now
        return true
    }
}
