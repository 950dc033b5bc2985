package com.renlelio.wechatrestore.model2

/**
 * Only type is mutable, and headImg may be null. Equality compares all four fields.
 */
data class ContactsVo (var type: String, val name: String, val headImg: String?, val username: String)
