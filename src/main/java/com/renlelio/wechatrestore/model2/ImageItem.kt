package com.renlelio.wechatrestore.model2

import android.graphics.Bitmap

/**
 * Each item keeps its decoded Bitmap in memory for as long as it is referenced.
 */
class ImageItem(isSelect: Boolean, val path: String, date: Long, var size: Long, val bitmap: Bitmap, type: Int, selectSequence: Int) {
    var isSelected = isSelect
    var modified = date
    var width = type
    var height = selectSequence
}
