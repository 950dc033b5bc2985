/*
 * A dialog key listener that reports the back key as handled, so back never closes the dialog. All
 * other keys return false and get default handling.
 */
package com.renlelio.wechatrestore.dialog

import android.content.DialogInterface
import android.view.KeyEvent

object BackKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }
}
