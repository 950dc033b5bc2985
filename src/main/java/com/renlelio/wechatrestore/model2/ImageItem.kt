/*
 * Holds a listed image's path, size and bitmap, plus a changeable selection, timestamp, check-box
 * visibility and play-icon visibility.
 */
package com.renlelio.wechatrestore.model2

import android.graphics.Bitmap

class ImageItem(isSelect: Boolean, val path: String, date: Long, var size: Long, val bitmap: Bitmap, checkBoxVisibility: Int, playIconVisibility: Int) {
    var isSelected = isSelect
    var modified = date
    var checkBoxVisibility = checkBoxVisibility
    var playIconVisibility = playIconVisibility
}
