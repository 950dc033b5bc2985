package com.renlelio.wechatrestore.model2

/**
 * New items start unselected with the check box shown. Equality is by reference.
 */
class MediaItem(val path: String, var modified: Long, var size: Long, var isSelected: Boolean = false, var checkBoxVisibility: Int = 0)
