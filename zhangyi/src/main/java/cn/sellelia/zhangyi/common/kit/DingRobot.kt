/*
 * Posts text messages to a webhook robot configured in ding.setting, and does nothing unless
 * enabled is true. Each send appends the configured signature line to the content, wraps it in a
 * text JSON payload and posts it to the url with a fresh timestamp and HMAC-SHA256 sign. The three
 * alert helpers fill payment and refund failure details into fixed templates and pass them through
 * sendText.
 */
package cn.sellelia.zhangyi.common.kit

import cn.sellelia.zhangyi.common.model.WxPayment
import cn.sellelia.zhangyi.common.model.WxRefund
import cn.hutool.core.date.DateUtil
import cn.hutool.http.HttpRequest
import cn.hutool.json.JSONUtil
import cn.hutool.setting.Setting
import java.math.BigDecimal
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DingRobot {
    /**
     * Settings are read once, when the object is first used; missing keys fall back to the
     * defaults given here.
     */
    private val SETTING = Setting("ding.setting")
    private val url = SETTING.getStr("url", "")
    private val secret = SETTING.getStr("secret", "")

    private val enabled = SETTING.getBool("enabled", false)

    private val signature = SETTING.getStr("signature", "")

    /**
     * A blank signature returns the content unchanged; "hi" with signature "ops" becomes
     * "hi\n-----ops-----".
     */
    fun sign(content: String): String {
        return if (signature.isNotBlank())
            "$content\n-----$signature-----"
        else
            content
    }

    private const val contentType = "application/json;charset=UTF-8"

    // 加签：对 "timestamp\nsecret" 做 HmacSHA256，Base64 后 URL 编码附加到地址上
    private fun signUrl(): String {
        // The timestamp and sign are computed on every call, so each request carries the current
        // time.
        val mac = Mac.getInstance("HmacSHA256")
        val charset = StandardCharsets.UTF_8
        mac.init(SecretKeySpec(secret.toByteArray(charset), "HmacSHA256"))
        val timestamp = System.currentTimeMillis()
        val stringToSign = "$timestamp\n$secret"
        val signData = mac.doFinal(stringToSign.toByteArray(StandardCharsets.UTF_8))
        // Base64 text can contain '+', '/' and '=', so it is URL-encoded before going into the
        // query.
        val signDataBase64 = String(Base64.getEncoder().encode(signData), StandardCharsets.UTF_8)
        val sign = URLEncoder.encode(signDataBase64, StandardCharsets.UTF_8.name())
        // The parameters are joined with '&', which assumes the configured url already has a query
        // part.
        return "$url&timestamp=$timestamp&sign=$sign"
    }

    fun sendText(content: String) {
        // When disabled, no payload is built and no request is made.
        if (enabled) {
            val params = mapOf(
                "msgtype" to "text",
                "text" to mapOf("content" to sign(content))
            )
            // The response status and body are ignored.
            HttpRequest.post(signUrl()).body(JSONUtil.toJsonStr(params), contentType).execute()
        }
    }

    fun sendTextWhenHisRechargeError(wxPayment: WxPayment) {
        // trimIndent strips the shared leading whitespace so each line starts flush left, and
        // totalFee goes through MoneyKit.fenToYuan before display.
        var content = """
                ***** HIS充值失败 *****
                下单时间：【${DateUtil.formatDateTime(wxPayment.createTime)}】
                就诊卡号：【${wxPayment.jzCardNo}】
                商户订单号：【${wxPayment.outTradeNo}】
                微信订单号：【${wxPayment.transactionId}】
                订单金额：【${MoneyKit.fenToYuan(wxPayment.totalFee)}】
                错误信息：【${wxPayment.hisErrorMsg}】
            """.trimIndent()
        sendText(content)
    }

    /**
     * The fields come from arguments rather than an entity, and amount is printed as given,
     * without MoneyKit conversion.
     */
    fun sendTextWhenHisRefundError(time: Date, jzCardNo: String, amount: BigDecimal, error: String) {
        var content = """
                ***** HIS退款失败 *****
                下单时间：【${DateUtil.formatDateTime(time)}】
                就诊卡号：【$jzCardNo】
                订单金额：【${amount}】
                错误信息：【$error】
            """.trimIndent()
        sendText(content)
    }

    /**
     * The error text comes from the caller, while the amount goes through MoneyKit.fenToYuan as in
     * the payment alert.
     */
    fun sendTextWhenWxRefundError(wxRefund: WxRefund, error: String) {
        var content = """
            ***** 微信退款失败 *****
            下单时间：【${DateUtil.formatDateTime(wxRefund.createTime)}】
            就诊卡号：【${wxRefund.jzCardNo}】
            商户退款单号：【${wxRefund.outTradeNo}】
            微信退款单号：【${wxRefund.transactionId}】
            订单金额：【${MoneyKit.fenToYuan(wxRefund.amount)}】
            错误信息：【$error】
        """.trimIndent()
        sendText(content)
    }
}
