package com.renlelio.wechatrestore.event

/**
 * Has no fields, so only its type carries meaning.
 */
class FlushImageEvent
