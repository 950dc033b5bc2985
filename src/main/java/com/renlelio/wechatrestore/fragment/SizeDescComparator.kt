/*
 * Orders media items by size, largest first, by reversing the compareValues arguments.
 */
package com.renlelio.wechatrestore.fragment

import com.renlelio.wechatrestore.model2.MediaItem

class SizeDescComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int = compareValues(b.size, a.size)

}
