/*
 * Orders media items by last-modified time, oldest first, using compareValues.
 */
package com.renlelio.wechatrestore.fragment

import com.renlelio.wechatrestore.model2.MediaItem

class ModifiedTimeAscComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int = compareValues(a.modified, b.modified)

}
