package com.renlelio.wechatrestore.model2

/**
 * Only type is mutable, and headImg may be null. Equality compares all four fields.
 */
data class ContactsVo (var type: String, val name: String, val headImg: String?, val username: String)

/** A contact row of WeChatDbReader: its nickname, followed by the remark in brackets when it has one. */
fun contactsVoOf(row: Map<String, String>) =
    if (row["conRemark"] != "") ContactsVo(row["type"].toString(), row["nickname"].toString() + "(${row["conRemark"]})", row["headimg"].toString(), row.getValue("username"))
    else ContactsVo(row["type"].toString(), row["nickname"].toString(), row["headimg"].toString(), row.getValue("username"))
