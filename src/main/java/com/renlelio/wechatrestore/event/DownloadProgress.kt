/*
 * A progress event whose `progress` and `total` values `DownLoadProgressDialog` displays as KB and
 * as a percentage.
 */
package com.renlelio.wechatrestore.event

class DownloadProgress(val progress: Int, val total: Int)
