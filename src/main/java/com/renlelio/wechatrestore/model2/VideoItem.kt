/*
 * Holds a listed video's path, size, selection, visibility, height, date and time.
 */
package com.renlelio.wechatrestore.model2

class VideoItem(var isSelected: Boolean, val path: String, var modified: Long, var size: Long, var checkBoxVisibility: Int, var height: Int, var date: String, var time: String)
