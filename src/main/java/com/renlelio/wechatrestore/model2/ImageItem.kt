package com.renlelio.wechatrestore.model2

import android.graphics.Bitmap

/**
 * Each item keeps its decoded Bitmap in memory for as long as it is referenced.
 */
class ImageItem(var selected: Boolean, val path: String, var size: Long, var modified: Long, val bitmap: Bitmap, var width: Int, var height: Int)
