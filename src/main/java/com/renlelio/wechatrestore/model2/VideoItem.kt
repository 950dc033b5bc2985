package com.renlelio.wechatrestore.model2

/**
 * Date and time are held as separate preformatted strings, not a timestamp.
 */
class VideoItem(var isSelected: Boolean, val path: String, var size: Long, var duration: Long, var width: Int, var height: Int, var date: String, var time: String)
