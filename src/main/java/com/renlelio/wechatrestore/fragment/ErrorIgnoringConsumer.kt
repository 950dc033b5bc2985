/*
 * Accepts any Throwable and discards it without doing anything.
 */
package com.renlelio.wechatrestore.fragment

import io.reactivex.functions.Consumer

object ErrorIgnoringConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {

    }
}
