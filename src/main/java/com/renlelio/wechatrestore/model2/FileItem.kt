/*
 * Holds one file's list-row state: timestamp, size, selection, check-box visibility and icon
 * resource.
 */
package com.renlelio.wechatrestore.model2

import java.io.File

class FileItem(val file: File, var modified: Long, var size: Long, var selected: Boolean, var checkBoxVisibility: Int, var iconRes: Int)
