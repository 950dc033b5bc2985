/*
 * Orders media items by size, smallest first, using compareValues on the size field.
 */
package com.renlelio.wechatrestore.fragment

import com.renlelio.wechatrestore.model2.MediaItem

class SizeAscComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int = compareValues(a.size, b.size)
}
