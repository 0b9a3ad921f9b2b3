/*
 * Stores and queries one refund per row of the wxrefund table in the "main" data source, each tied
 * to a WxPayment. createAndSave copies payment fields and the HIS refund number and state, leaves
 * the WeChat-side fields blank and sets the manual state to INIT. updateOnRefund later fills those
 * WeChat-side fields from a refund query record. checkBeforeWxRefund reads the HIS state, success
 * time and manual state to decide whether a WeChat refund may be started.
 */
package cn.sellelia.zhangyi.common.model

import cn.sellelia.zhangyi.common.kit.ServiceType
import cn.sellelia.zhangyi.common.kit.setMsg
import cn.hutool.core.date.DateField
import cn.hutool.core.date.DateUtil
import cn.hutool.log.Log
import com.github.binarywang.wxpay.bean.result.WxPayRefundQueryResult.RefundRecord
import com.jfinal.kit.Ret
import com.jfinal.plugin.activerecord.Model
import java.util.Date

@Suppress("ClassName")
class WxRefund : Model<WxRefund>() {
    companion object {
        const val TABLE = "wxrefund"
        const val DS = "main"
        /**
         * Shared query instance bound to DS; the companion finders run through it, while new rows
         * are built as fresh instances.
         */
        val DAO: WxRefund = WxRefund().use(DS)
        val log: Log = Log.get()

        /**
         * Returns the first row whose named column equals attrValue, or null when no row matches.
         */
        fun findOne(attrName: String, attrValue: Any): WxRefund? {
            // Column names cannot be bound as parameters, so backticks are escaped inside the quoted identifier
            val column = attrName.replace("`", "``")
            return DAO.findFirst("select * from `${TABLE}` WHERE `${column}`=? limit 1", attrValue)
        }

        fun findOneByOutRefundNo(outRefundNo: String): WxRefund? {
            return findOne("outRefundNo", outRefundNo)
        }

        /**
         * The payment's hisReceiptNo and transactionId must be non-null, or the !! throws before
         * anything is saved. A failed save is logged at debug level and rethrown, so callers still
         * see the exception.
         */
        fun createAndSave(wxPayment: WxPayment, hisRefundNo: String, hisRefundState: String = "退款成功", outRefundNo: String, amount: Int): WxRefund {
            val wxRefund = WxRefund()
            wxRefund.type = wxPayment.type
            wxRefund.createTime = Date()
            wxRefund.openid = wxPayment.openid
            wxRefund.mpOpenid = wxPayment.mpOpenid
            wxRefund.unionid = wxPayment.unionid
            wxRefund.jzCardNo = wxPayment.jzCardNo
            wxRefund.patientId = wxPayment.patientId
            wxRefund.hisReceiptNo = wxPayment.hisReceiptNo!!
            wxRefund.hisRefundNo = hisRefundNo
            // Cuts the HIS state text to its first 200 characters.
            wxRefund.hisRefundState = hisRefundState.take(200)
            wxRefund.outTradeNo = wxPayment.outTradeNo
            wxRefund.outRefundNo = outRefundNo
            wxRefund.totalAmount = wxPayment.totalFee
            wxRefund.transactionId = wxPayment.transactionId!!
            wxRefund.amount = amount
            // These four WeChat-side fields start empty and are filled by updateOnRefund. A blank
            // refundSuccessTime is what lets checkBeforeWxRefund pass its second test.
            wxRefund.refundId = ""
            wxRefund.refundRecvAccount = ""
            wxRefund.refundStatus = ""
            wxRefund.refundSuccessTime = ""
            // INIT is the only state checkBeforeWxRefund accepts.
            wxRefund.manualWxRefundState = ManualWxRefundState.INIT.code
            try {
                wxRefund.save()
            } catch (e : Exception) {
                log.debug(e.message, e)
                throw e
            }
            return wxRefund
        }

        /**
         * Widens the day by offsetMinutes on both ends, matched on createTime. With offsetMinutes
         * = 30, the window runs from 23:30 on the day before to 00:29:59.999 on the day after.
         * With the default of 0, it is exactly that calendar day.
         */
        fun findListByHisBillDate(hisBillDate: Date, offsetMinutes: Int = 0): List<WxRefund> {
            val minTime = DateUtil.beginOfDay(hisBillDate).offset(DateField.MINUTE, -offsetMinutes)
            val maxTime = DateUtil.endOfDay(hisBillDate).offset(DateField.MINUTE, offsetMinutes)
            return DAO.find("select * from `${TABLE}` WHERE createTime >= ? and createTime <= ?", minTime, maxTime)
        }
    }

    var id: Int
        get() = getInt("id")
        set(value) { set("id", value) }

    var type: Int
        get() = getInt("type")
        set(value) { set("type", value) }

    var createTime: Date
        get() = get("createTime")
        set(value) { set("createTime", value) }

    var openid: String
        get() = getStr("openid")
        set(value) { set("openid", value) }

    /**
     * Reads return an empty string when the column is null; the unionid accessor below does the
     * same.
     */
    var mpOpenid: String
        get() = getStr("mpOpenid") ?: ""
        set(value) { setOrPut("mpOpenid", value) }

    var unionid: String
        get() = getStr("unionid") ?: ""
        set(value) { setOrPut("unionid", value) }

    var jzCardNo: String
        get() = getStr("jzCardNo")
        set(value) { set("jzCardNo", value) }

    var patientId: String
        get() = getStr("patientId")
        set(value) { set("patientId", value) }

    var hisReceiptNo: String
        get() = getStr("hisReceiptNo")
        set(value) { set("hisReceiptNo", value) }

    var hisRefundNo: String
        get() = getStr("hisRefundNo")
        set(value) { set("hisRefundNo", value) }

    var hisRefundState: String
        get() = getStr("hisRefundState")
        set(value) { set("hisRefundState", value) }

    var outTradeNo: String
        get() = getStr("outTradeNo")
        set(value) { set("outTradeNo", value) }

    var outRefundNo: String
        get() = getStr("outRefundNo")
        set(value) { set("outRefundNo", value) }

    var transactionId: String
        get() = getStr("transactionId")
        set(value) { set("transactionId", value) }

    var refundId: String
        get() = getStr("refundId")
        set(value) { set("refundId", value) }

    var totalAmount: Int
        get() = getInt("totalAmount")
        set(value) { set("totalAmount", value) }

    var amount: Int
        get() = getInt("amount")
        set(value) { set("amount", value) }

    var refundRecvAccount: String
        get() = getStr("refundRecvAccount")
        set(value) { set("refundRecvAccount", value) }

    var refundStatus: String
        get() = getStr("refundStatus")
        set(value) { set("refundStatus", value) }

    var refundSuccessTime: String
        get() = getStr("refundSuccessTime")
        set(value) { set("refundSuccessTime", value) }

    var manualWxRefundState: Int
        get() = getInt("manualWxRefundState")
        set(value) { set("manualWxRefundState", value) }

    /**
     * Writes through update(), so the row must already be saved. Only the four WeChat-side refund
     * fields are overwritten.
     */
    fun updateOnRefund(refundRecord: RefundRecord) {
        refundId = refundRecord.refundId
        refundRecvAccount = refundRecord.refundRecvAccount
        refundStatus = refundRecord.refundStatus
        refundSuccessTime = refundRecord.refundSuccessTime
        update()
    }

    /**
     * Only the MEN_ZHEN and ZHU_YUAN codes are mapped; any other value throws.
     */
    fun getServiceType() = when(type) {
        ServiceType.MEN_ZHEN.code -> ServiceType.MEN_ZHEN
        ServiceType.ZHU_YUAN.code -> ServiceType.ZHU_YUAN
        else -> throw java.lang.IllegalStateException("不支持的服务类型：WxRefund.type=$type")
    }

    /**
     * Tests run in order and the first failure is returned. For example, hisRefundState "退款成功", a
     * blank refundSuccessTime and manualWxRefundState 1 (REQUESTED) fail the third test with the
     * duplicate-request message. Only state 0 with the other two tests passing returns ok.
     */
    fun checkBeforeWxRefund(): Ret {
        if (hisRefundState != "退款成功") {
            return Ret.fail().setMsg("HIS退款成功后，才能发起微信退款")
        }
        if (refundSuccessTime.isNotBlank()) {
            return Ret.fail().setMsg("存在退款成功时间，表明微信已成功退款，不能发起微信退款")
        }
        if (manualWxRefundState != ManualWxRefundState.INIT.code) {
            return Ret.fail().setMsg("已发起微信退款，请勿重复操作")
        }
        return Ret.ok()
    }

    @Suppress("unused")
    enum class ManualWxRefundState(val code: Int, val description: String) {
        INIT(0, "未发起"),
        REQUESTED(1, "待放行"),
        APPROVED(2, "已放行"),
    }
}
