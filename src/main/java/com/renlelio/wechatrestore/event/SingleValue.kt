/*
 * An event wrapping one `Int` value that cannot change after construction.
 */
package com.renlelio.wechatrestore.event

class SingleValue(val value: Int)
