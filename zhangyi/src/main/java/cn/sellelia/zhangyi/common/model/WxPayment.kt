/*
 * Persists one WeChat payment per row of the `wxpayment` table through a JFinal ActiveRecord
 * model, with each property reading or writing the column of the same name. The companion object
 * builds a record from a unified-order request and its order result, and it offers finders by
 * column, by patient and time range, or by bill date. On a new record `exrefund` is 0, `unrefund`
 * equals `totalFee` and the manual HIS state is INIT. `updateOnPay` later fills `transactionId`,
 * which is what `isPayed` and `checkBeforeHisRecharge` test. `updateOnRefund` shifts amounts from
 * `unrefund` to `exrefund`.
 */
package cn.sellelia.zhangyi.common.model

import cn.sellelia.zhangyi.common.kit.ServiceType
import cn.sellelia.zhangyi.common.kit.setMsg
import cn.hutool.core.date.DateField
import cn.hutool.core.date.DateUtil
import cn.hutool.json.JSONUtil
import com.github.binarywang.wxpay.bean.order.WxPayMpOrderResult
import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderRequest
import com.github.binarywang.wxpay.bean.result.WxPayOrderQueryResult
import com.jfinal.kit.Ret
import com.jfinal.plugin.activerecord.Model
import java.util.Date

/**
 * 负责保存微信预支付和支付信息
 */
class WxPayment : Model<WxPayment>() {
    /**
     * Stored as `code` in the `manualHisRechargeState` column; `checkBeforeHisRecharge` accepts
     * only INIT (0) and rejects the other codes.
     */
    enum class ManualHisRechargeState(val code: Int, val description: String) {
        /**
         * 未发起
         */
        INIT(0, "未发起"),
        /**
         * 待放行
         */
        REQUESTED(1, "待放行"),
        /**
         * 已放行
         */
        APPROVED(2, "已放行"),
    }

    companion object {
        const val TABLE = "wxpayment"
        const val DS = "main"
        /**
         * Shared query object bound to the "main" datasource; every finder in the companion runs
         * through it.
         */
        val DAO: WxPayment = WxPayment().use(DS).dao()

        /**
         * 按字段值查找第一条记录
         */
        fun findOne (attrName: String, attrValue: Any): WxPayment? {
            // `attrName` is placed into the SQL text as the column name, while `attrValue` is
            // bound as a parameter; `findFirst` yields null when nothing matches.
            return DAO.findFirst("select * from `$TABLE` WHERE `${attrName}`=? limit 1", attrValue)
        }

        /**
         * Thin wrappers over `findOne`, so each returns null when no row has that value.
         */
        fun findByTransactionId(transactionId: String) = findOne("transactionId", transactionId)

        fun findOneByOutTradeNo(outTradeNo: String) = findOne("outTradeNo", outTradeNo)

        fun findOneByHisReceiptNo(hisReceiptNo: String) = findOne("hisReceiptNo", hisReceiptNo)

        fun createAndSave(
            serviceType: ServiceType,
            patient: Patient,
            unifiedOrderRequest: WxPayUnifiedOrderRequest,
            orderResult: WxPayMpOrderResult
        ): Boolean {
            // Field mapping is the same as in `create`, but for a `Patient` source, and the record
            // is saved right away.
            return WxPayment().apply {
                createTime = Date()
                type = serviceType.code
                openid = patient.openid
                patientId = patient.patientId
                jzCardNo = patient.jzCardNo
                zhuyuanNo = patient.zhuyuanNo
                this.outTradeNo = unifiedOrderRequest.outTradeNo
                this.totalFee = unifiedOrderRequest.totalFee
                this.remark = unifiedOrderRequest.body
                this.unifiedOrderRequest = unifiedOrderRequest.toXML()
                this.mpOrderResult = JSONUtil.toJsonPrettyStr(orderResult)
                manualHisRechargeState = ManualHisRechargeState.INIT.code
                exrefund = 0
                // `totalFee` is assigned a few lines above on the same record, so this copies the
                // order amount: totalFee 1000 gives unrefund 1000 with exrefund 0.
                unrefund = totalFee
            }.save()
        }

        /**
         * 创建支付记录，不保存
         */
        fun create(
            serviceType: ServiceType,
            patient: WxPatient,
            unifiedOrderRequest: WxPayUnifiedOrderRequest,
            orderResult: WxPayMpOrderResult
        ): WxPayment {
            // Builds the record in memory only, so the caller can still change fields before
            // calling `save()`.
            return WxPayment().apply {
                createTime = Date()
                type = serviceType.code
                openid = patient.openid
                patientId = patient.patientId
                jzCardNo = patient.jzCardNo
                zhuyuanNo = patient.zhuyuanNo
                this.outTradeNo = unifiedOrderRequest.outTradeNo
                this.totalFee = unifiedOrderRequest.totalFee
                this.remark = unifiedOrderRequest.body
                this.unifiedOrderRequest = unifiedOrderRequest.toXML()
                this.mpOrderResult = JSONUtil.toJsonPrettyStr(orderResult)
                manualHisRechargeState = ManualHisRechargeState.INIT.code
                exrefund = 0
                // Depends on `totalFee` being set earlier in this block; moving this line above it
                // would read a column not yet set.
                unrefund = totalFee
            }
        }

        /**
         * 创建并保存支付记录，保存失败时返回false，不抛出异常
         */
        fun createAndSave(
            serviceType: ServiceType,
            patient: WxPatient,
            unifiedOrderRequest: WxPayUnifiedOrderRequest,
            orderResult: WxPayMpOrderResult
        ): Boolean = create(serviceType, patient, unifiedOrderRequest, orderResult).save()

        /**
         * 查询时间范围内已充值HIS、可用于退款的支付记录
         */
        fun findListForRefund(
            jzCardNo: String? = null,
            patientId: String? = null,
            // 时间范围
            startTime: Date,
            endTime: Date,
            // 是否允许多次退款
            // 优先取patientId，按就诊卡号查询时patientId应为null
            multipleRefundEnabled: Boolean = false): List<WxPayment> {
            // At least one identifier is needed, because the query always filters by one of them.
            require(jzCardNo != null || patientId != null) {"就诊卡号和患者号至少提供一项"}

            // `patientId` wins when both are given, and `jzCardNo` is then ignored. Only rows with
            // a HIS receipt number, created within the closed range [startTime, endTime], qualify.
            var sql = "select * from `$TABLE` " + if (patientId != null) {
                "WHERE `patientId`=? and `hisReceiptNo` is not null and `createTime`>=? and `createTime`<=?"
            } else {
                "WHERE `jzCardNo`=? and `hisReceiptNo` is not null and `createTime`>=? and `createTime`<=?"
            }
            // Without multiple refunds, only records never refunded (`exrefund`=0) are returned; a
            // row with NULL `exrefund` also fails this SQL test.
            if (!multipleRefundEnabled) sql += " and `exrefund`=0"

            // Arguments follow the placeholder order: the chosen identifier, then start, then end.
            return DAO.find(sql, patientId ?: jzCardNo, startTime, endTime)
        }

        fun findListByOutTradeNo(outTradeNos: String): List<WxPayment> {
            // The argument is pasted verbatim inside `IN (...)`, so it must already be a
            // comma-separated list of SQL literals, e.g. "'A1','A2'".
            return DAO.find("SELECT * FROM wxpayment WHERE outTradeNo in (${outTradeNos})")
        }

        /**
         * 根据微信对账单中的信息，在平台查询出对应的支付交易
         * @param wxBillDate `对账日期`
         * @param offsetMinutes 时间偏移量，例如：
              when (offsetMinutes) {
              0 -> search `wxpayment` by time range [当天 00:00:00, 当天 23:59:59]
              3 -> search `wxpayment` by time range [前一天 23:57:00, 后一天 00:02:59]
              ...
          }
         */
        fun findListByWxBillDate(wxBillDate: Date, offsetMinutes: Int = 0): List<WxPayment> {
            // Widens the bill day on both sides. For offsetMinutes 3 the range runs from the
            // previous day at 23:57:00 to the next day at 00:02:59, which catches payments whose
            // timestamps straddle midnight.
            val minTime = DateUtil.beginOfDay(wxBillDate).offset(DateField.MINUTE, -offsetMinutes)
            val maxTime = DateUtil.endOfDay(wxBillDate).offset(DateField.MINUTE, +offsetMinutes)
            return DAO.find("select * from `$TABLE` WHERE createTime >= ? and createTime <= ?", minTime, maxTime)
        }
    }

    /**
     * The accessors below map each column one to one; nullable types mark columns that may hold no
     * value.
     */
    var id: Int
        get() = getInt("id")
        set(value) {
            set("id", value)
        }
    /**
     * 创建日期
     */
    var createTime: Date
        get() = get("createTime")
        set(value) {
            set("createTime", value)
        }
    /**
     * `服务类型`
     *@see ServiceType
     */
    var type: Int
        get() = this.getInt("type")
        set(value) {
            this["type"] = value
        }
    /**
     * 用户微信Openid
     */
    var openid: String
        get() = this.getStr("openid")
        set(value) {
            this["openid"] = value
        }
    /**
     * 用户微信公众号Openid
     */
    var mpOpenid: String
        get() = this.getStr("mpOpenid") ?: ""
        set(value) {setOrPut("mpOpenid", value)}
    /**
     * `微信联合登录的唯一id`
     */
    var unionid: String
        get() = this.getStr("unionid") ?: ""
        set(value) {setOrPut("unionid", value)}
    /**
     * `患者号`
     */
    var patientId: String
        get() = this.getStr("patientId")
        set(value) {
            this["patientId"] = value
        }
    /**
     * `就诊卡号`
     */
    var jzCardNo: String
        get() = this.getStr("jzCardNo")
        set(value) {
            this["jzCardNo"] = value
        }
    /**
     * `住院号`
     */
    var zhuyuanNo: String
        get() = this.getStr("zhuyuanNo")
        set(value) {
            this["zhuyuanNo"] = value
        }
    /**
     * `商户订单号`
     */
    var outTradeNo: String
        get() = this.getStr("outTradeNo")
        set(value) {
            this["outTradeNo"] = value
        }
    /**
     * `订单总金额，单位-分`
     */
    var totalFee: Int
        get() = getInt("totalFee")
        set(value){set("totalFee", value)}

    /**
     * `统一下单请求参数，XML格式`
     */
    @Deprecated(message = "经验表明，保存这个信息没什么用")
    var unifiedOrderRequest: String?
        get() = this.getStr("unifiedOrderRequest")
        set(value) {
            this["unifiedOrderRequest"] = value
        }
    /**
     * `微信公众号支付参数`，JSON格式
     * JSAPI 支付需要在调用 JS 中使用此参数去调起微信支付界面
     */
    @Deprecated(message = "经验表明，保存这个信息没什么用")
    var mpOrderResult: String?
        get() = this.getStr("mpOrderResult")
        set(value) {
            this["mpOrderResult"] = value
        }
    /**
     * `微信支付订单号`
     */
    var transactionId: String?
        get() = getStr("transactionId")
        set(value) {
            set("transactionId", value)
        }
    /**
     * `HIS收据号`
     */
    var hisReceiptNo: String?
        get() = getStr("hisReceiptNo")
        set(value) {
            set("hisReceiptNo", value)
        }
    /**
     * HIS错误消息
     */
    var hisErrorMsg: String?
        get() = getStr("hisErrorMsg")
        set(value) {
            set("hisErrorMsg", value)
        }
    /**
     * `已退款汇总，单位-分`
     */
    var exrefund: Int?
        get() = getInt("exrefund")
        set(value) {
            set("exrefund", value)
        }
    /**
     * `未退款金额，单位-分`
     */
    var unrefund: Int?
        get() = getInt("unrefund")
        set(value) {
            set("unrefund", value)
        }
    /**
     * 交易状态描述
     */
    var tradeStateDesc: String?
        get() = getStr("tradeStateDesc")
        set(value) {
            set("tradeStateDesc", value)
        }
    /**
     * 银行类型，采用字符串类型的银行类型，微信sdk定义 WxPayOrderQueryResult#bankType
     */
    var bankType: String?
        get() = getStr("bankType")
        set(value) {
            set("bankType", value)
        }
    /**
     * 备注，取自统一下单请求的商品描述
     */
    var remark: String
        get() = getStr("remark")
        set(value) {
            set("remark", value)
        }

    /**
     * 手工HIS充值状态
     * [ManualHisRechargeState]
     */
    var manualHisRechargeState: Int
        get() = getInt("manualHisRechargeState")
        set(value) {
            set("manualHisRechargeState", value)
        }

    /**
     * Payment is judged solely by a non-blank WeChat transaction id.
     */
    fun isPayed() : Boolean = !transactionId.isNullOrBlank()

    fun isMenZhen() = type == ServiceType.MEN_ZHEN.code

    fun isZhuYuan() = type == ServiceType.ZHU_YUAN.code

    /**
     * Converts the stored code back to the enum; any code other than the two supported ones
     * throws, so callers must expect failure on unknown data.
     */
    fun getServiceType(): ServiceType {
        return when (type) {
            ServiceType.MEN_ZHEN.code -> ServiceType.MEN_ZHEN
            ServiceType.ZHU_YUAN.code -> ServiceType.ZHU_YUAN
            else -> throw IllegalStateException("不支持的服务类型：WxRefund.type=$type")
        }
    }

    /**
     * 支付回调逻辑
     */
    fun updateOnPay(orderQueryResult: WxPayOrderQueryResult) {
        // Copies the query result's transaction id, bank type and state description, then persists
        // them; the boolean result of `update()` is not returned.
        transactionId = orderQueryResult.transactionId
        bankType = orderQueryResult.bankType
        tradeStateDesc = orderQueryResult.tradeStateDesc

        update()
    }

    /**
     * 退款回调逻辑
     */
    fun updateOnRefund(amount: Int): Boolean {
        // Moves the refunded amount between the two totals. For example, with totalFee 1000, a
        // refund of 300 leaves exrefund 300 and unrefund 700, and a further 200 leaves 500 and
        // 500. A NULL column makes `!!` throw before anything is saved.
        exrefund = exrefund!! + amount
        unrefund = unrefund!! - amount

        return update()
    }

    /**
     * 发起HIS充值前的校验：须已支付、尚无HIS收据号、且未发起过手工HIS充值
     */
    fun checkBeforeHisRecharge(): Ret {
        // Checks run in order, so an unpaid record reports the missing transaction id even if
        // other conditions also fail; only a paid record with no receipt in INIT state yields
        // `Ret.ok()`.
        return when {
            transactionId.isNullOrBlank() -> Ret.fail() setMsg "微信订单号为空，表明商户号尚未收到患者付款，不能发起HIS充值"
            !hisReceiptNo.isNullOrBlank() -> Ret.fail() setMsg "存在HIS收据号，表明钱款已充入患者就诊卡，不能发起HIS充值"
            manualHisRechargeState != ManualHisRechargeState.INIT.code -> Ret.fail() setMsg "已发起HIS充值，请勿重复操作"
            else -> Ret.ok()
        }
    }
}
