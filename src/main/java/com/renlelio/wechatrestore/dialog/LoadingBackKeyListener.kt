package com.renlelio.wechatrestore.dialog

import android.content.DialogInterface
import android.view.KeyEvent

/**
 * Consumes the back key so the dialog cannot be closed with it.
 */
object LoadingBackKeyListener: DialogInterface.OnKeyListener {
    /**
     * Other keys return false and get the dialog's normal handling.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?) =
            keyCode == KeyEvent.KEYCODE_BACK
}
