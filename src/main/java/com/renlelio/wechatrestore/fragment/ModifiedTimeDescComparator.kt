/*
 * Orders media items by last-modified time, newest first, by swapping the compareValues arguments.
 */
package com.renlelio.wechatrestore.fragment

import com.renlelio.wechatrestore.model2.MediaItem

class ModifiedTimeDescComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int = compareValues(b.modified, a.modified)

}
