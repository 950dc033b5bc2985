package com.renlelio.wechatrestore.model

/**
 * One goods entry of Goods/getGoodList.
 */
class GoodData {
    var id = 0
    var goods_name = ""
    var goods_price = 0.0
    var goods_desc = ""
    var user_type = 0
    @set:JvmName("setIs_recommend")
    var is_recommend = 0
}
