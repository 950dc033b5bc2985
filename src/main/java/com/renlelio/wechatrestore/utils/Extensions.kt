/*
 * Shorthand extensions for a click listener that drops the view argument, a short toast, adding a
 * Disposable to a CompositeDisposable, and a fragment view that must exist.
 */
package com.renlelio.wechatrestore.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Toast
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Disposable.addTo(c: CompositeDisposable) {
    c.add(this)
}

fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
