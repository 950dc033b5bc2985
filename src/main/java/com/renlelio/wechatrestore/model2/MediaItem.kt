package com.renlelio.wechatrestore.model2

/**
 * New items start unselected with count zero. Equality is by reference.
 */
class MediaItem(val path: String, var size: Long, var duration: Long, var isSelected: Boolean = false, var count: Int = 0)
