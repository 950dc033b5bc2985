package com.renlelio.wechatrestore.model

/**
 * The WeChat app-pay order from Purchase/createorder, read with Gson.
 */
class WxRequestData {
    var appid: String? = null
    var partnerid: String? = null
    var prepayid: String? = null
    var noncestr: String? = null
    var timestamp: String? = null
    var sign: String? = null
}
