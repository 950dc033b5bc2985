package com.renlelio.wechatrestore.utils

/**
 * Alipay's payV2 answer: resultStatus "9000" is success, "6001" cancelled, "4000" failed.
 */
class PayResult(private val rawResult: Map<String, String>) {
    var resultStatus: String? = null
        private set
    var memo: String? = null
        private set

    fun parseResult() {
        resultStatus = rawResult["resultStatus"]
        memo = rawResult["memo"]
    }
}
