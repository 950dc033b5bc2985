/*
 * An event class whose `count` is a `val` initialized to 0, so it is always zero.
 */
package com.renlelio.wechatrestore.event

class Counter {
    val count = 0
}
