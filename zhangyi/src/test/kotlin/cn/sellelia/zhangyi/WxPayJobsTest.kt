/*
 * Drives the WeChat Pay side of the app end to end: creating payments, querying orders, HIS
 * recharge requests, refunds and their manual approval, daily bill sync and download, the match
 * checks on daily totals, and the number and money helpers. Every test goes through TestApp, which
 * supplies the database, the HTTP helpers get and text, and the scheduler. Rows are written to the
 * shared "main" database and never removed, so each test uses its own card numbers and measures
 * bill totals as differences rather than absolute values. Admin endpoints are called over HTTP,
 * and their JSON "state" and "msg" fields are checked.
 */
package cn.sellelia.zhangyi

import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import cn.sellelia.zhangyi.TestApp.awaitRow
import cn.sellelia.zhangyi.TestApp.get
import cn.sellelia.zhangyi.TestApp.insert
import cn.sellelia.zhangyi.TestApp.text
import cn.sellelia.zhangyi.common.kit.MoneyKit
import cn.sellelia.zhangyi.common.kit.PaymentKit
import cn.sellelia.zhangyi.common.kit.ServiceType
import cn.sellelia.zhangyi.common.model.Patient
import cn.sellelia.zhangyi.common.model.WxCheck
import cn.sellelia.zhangyi.common.model.WxPatient
import cn.sellelia.zhangyi.common.model.WxPayment
import cn.sellelia.zhangyi.common.model.WxRefund
import cn.sellelia.zhangyi.common.weixin.WxServices
import cn.sellelia.zhangyi.common.weixin.buildBillPath
import com.jfinal.plugin.activerecord.ActiveRecordException
import com.jfinal.plugin.activerecord.Db
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.quartz.JobKey
import org.quartz.impl.StdSchedulerFactory
import java.math.BigDecimal
import java.util.Date

class WxPayJobsTest {

    /**
     * Touching the TestApp object forces Kotlin to initialize it before any test body runs.
     */
    init {
        TestApp
    }

    /**
     * Derives patientId and openid from the card number, so each card gives distinct rows, and
     * payBothOverloads can expect the openid "openid-JZ-PAY".
     */
    private fun patient(jzCardNo: String): Patient {
        val id = insert("patient", "patientId" to "P-$jzCardNo", "jzCardNo" to jzCardNo, "zhuyuanNo" to "", "name" to "王五",
            "mobile" to "13900000000", "openid" to "openid-$jzCardNo", "unionid" to "", "idCardNo" to "110101199003077777", "active" to true)
        return Patient.DAO.findById(id)
    }

    /** A paid order: created at the stand-in, recovered with queryWxOrder, then recharged into HIS with the given receipt number. */
    private fun paidOrder(jzCardNo: String, amount: Int, hisReceiptNo: String): WxPayment {
        WxServices.pay(ServiceType.MEN_ZHEN, amount, "127.0.0.1", patient(jzCardNo))
        // Ordering by id descending picks the order just created, even if the same card number
        // already has earlier orders.
        val payment = WxPayment.DAO.findFirst("select * from wxpayment where jzCardNo=? order by id desc limit 1", jzCardNo)
        get("/admin/wxPayment/queryWxOrder?outTradeNo=${payment.outTradeNo}")
        // The receipt number is written straight to the table rather than through an HIS recharge
        // call, so the order looks already recharged.
        Db.use("main").update("update wxpayment set hisReceiptNo=? where id=?", hisReceiptNo, payment.id)
        // Reloaded because the row fetched above predates both the order query and the update.
        return WxPayment.DAO.findById(payment.id)
    }

    /**
     * A zero amount must fail with "金额不正确" before any row is written, as the count of zero
     * confirms. A new payment starts with unrefund equal to totalFee. The second overload takes a
     * caller-made order number and a WxPatient, whose zhuyuanNo is stored and whose extra remark
     * is appended after the service-type label.
     */
    @Test
    fun payBothOverloads() {
        val patient = patient("JZ-PAY")
        assertEquals("金额不正确", assertThrows(IllegalArgumentException::class.java) {
            WxServices.pay(ServiceType.MEN_ZHEN, 0, "127.0.0.1", patient)
        }.message)
        assertEquals(0L, Db.use("main").queryLong("select count(*) from wxpayment where jzCardNo='JZ-PAY'"))

        val result = WxServices.pay(ServiceType.MEN_ZHEN, 100, "127.0.0.1", patient)
        assertTrue(result.packageValue.startsWith("prepay_id=wx"), result.packageValue)
        val payment = WxPayment.DAO.findFirst("select * from wxpayment where jzCardNo='JZ-PAY'")
        assertEquals(listOf(ServiceType.MEN_ZHEN.code, 100, 100, "openid-JZ-PAY"), listOf(payment.type, payment.totalFee, payment.unrefund, payment.openid))
        assertTrue(payment.remark.endsWith("-门诊预交金"), payment.remark)

        val wxPatient = WxPatient("openid-WXP", "", "赵六", "13700000000", "110101199003077777").apply {
            jzCardNo = "JZ-WXP"
            zhuyuanNo = "ZY-WXP"
        }
        val outTradeNo = PaymentKit.newOrderId(ServiceType.ZHU_YUAN)
        WxServices.pay(ServiceType.ZHU_YUAN, outTradeNo, 250, "127.0.0.1", wxPatient, "押金")
        val zhuyuan = WxPayment.findOneByOutTradeNo(outTradeNo)!!
        assertEquals(listOf(ServiceType.ZHU_YUAN.code, 250, "ZY-WXP"), listOf(zhuyuan.type, zhuyuan.totalFee, zhuyuan.zhuyuanNo))
        assertTrue(zhuyuan.remark.endsWith("-住院预交金-押金"), zhuyuan.remark)

        // An ordinary merchant leaves the sub-merchant id out of its settings.
        val config = WxServices.wxPayService.config
        val subMchId = config.subMchId
        // The config object is shared by the whole test run, so the finally block restores the
        // original id even if the payment fails.
        config.subMchId = null
        try {
            assertTrue(WxServices.pay(ServiceType.MEN_ZHEN, 100, "127.0.0.1", patient).packageValue.startsWith("prepay_id=wx"))
        } finally {
            config.subMchId = subMchId
        }
    }

    /**
     * The order of calls matters here. A recharge request before queryWxOrder is refused because
     * the WeChat transaction id is still empty. The query fills transactionId, bankType and
     * tradeStateDesc. The first request after that sets REQUESTED, and a repeat is refused as a
     * duplicate. An order that already has a HIS receipt number is refused outright.
     */
    @Test
    fun queryOrderAndRequestHisRecharge() {
        WxServices.pay(ServiceType.MEN_ZHEN, 120, "127.0.0.1", patient("JZ-QRY"))
        val outTradeNo = WxPayment.DAO.findFirst("select * from wxpayment where jzCardNo='JZ-QRY'").outTradeNo
        assertTrue(get("/admin/wxPayment/requestHisRecharge?outTradeNo=$outTradeNo").getStr("msg").startsWith("微信订单号为空"))

        val query = get("/admin/wxPayment/queryWxOrder?outTradeNo=$outTradeNo")
        assertEquals("SUCCESS", query.getJSONObject("obj").getStr("tradeState"))
        val payment = WxPayment.findOneByOutTradeNo(outTradeNo)!!
        assertEquals(listOf("4200$outTradeNo", "OTHERS", "支付成功"), listOf(payment.transactionId, payment.bankType, payment.tradeStateDesc))

        assertEquals("ok", get("/admin/wxPayment/requestHisRecharge?outTradeNo=$outTradeNo").getStr("state"))
        assertEquals(WxPayment.ManualHisRechargeState.REQUESTED.code, WxPayment.findOneByOutTradeNo(outTradeNo)!!.manualHisRechargeState)
        assertEquals("已发起HIS充值，请勿重复操作", get("/admin/wxPayment/requestHisRecharge?outTradeNo=$outTradeNo").getStr("msg"))

        val recharged = paidOrder("JZ-QRY2", 80, "HIS-QRY2")
        assertTrue(get("/admin/wxPayment/requestHisRecharge?outTradeNo=${recharged.outTradeNo}").getStr("msg").startsWith("存在HIS收据号"))

        // Known here, unknown at WeChat Pay.
        insert("wxpayment", "outTradeNo" to "1NOTATWECHAT", "totalFee" to 1, "type" to 1)
        val unknown = get("/admin/wxPayment/queryWxOrder?outTradeNo=1NOTATWECHAT")
        assertEquals("fail", unknown.getStr("state"))
        assertTrue(unknown.getStr("obj").contains("ORDERNOTEXIST"), unknown.toString())
    }

    /**
     * The refund number is expected to start with "1" followed by the payment's HIS receipt
     * number, and the refund row copies the order total and transaction id.
     */
    @Test
    fun refundAndManualRefund() {
        val payment = paidOrder("JZ-REF", 200, "HIS-REF")
        WxServices.refund(ServiceType.MEN_ZHEN, payment, 50, "HISR-1", null)
        val refund = WxRefund.DAO.findFirst("select * from wxrefund where hisRefundNo='HISR-1'")
        assertTrue(refund.outRefundNo.startsWith("1HIS-REF"), refund.outRefundNo)
        assertEquals(listOf(50, 200, payment.transactionId), listOf(refund.amount, refund.totalAmount, refund.transactionId))

        // A refund whose row cannot be saved is not sent on.
        assertThrows(ActiveRecordException::class.java) { WxServices.refund(ServiceType.MEN_ZHEN, payment, 10, "H".repeat(65), null) }

        // A refund WeChat Pay rejects still leaves its row, and WeChat Pay knows nothing of it.
        WxServices.refund(ServiceType.MEN_ZHEN, payment, 1000, "HISR-2", "REJECTED-${System.nanoTime()}")
        val rejected = WxRefund.DAO.findFirst("select * from wxrefund where hisRefundNo='HISR-2'")
        assertEquals("fail", get("/admin/wxRefund/queryWxOrder?id=${rejected.id}").getStr("state"))

        assertEquals("ok", get("/admin/wxRefund/queryWxOrder?id=${refund.id}").getStr("state"))
        val queried = WxRefund.DAO.findById(refund.id)
        assertEquals("SUCCESS", queried.refundStatus)
        assertTrue(queried.refundSuccessTime.isNotBlank())
        // Once a refund has a success time, asking for it again is refused.
        assertTrue(get("/admin/wxRefund/requestWxRefund?id=${refund.id}").getStr("msg").startsWith("存在退款成功时间"))

        // A manual refund goes through request, then approve. Approving first is refused because
        // the record is not yet pending approval, and a second request is refused as a duplicate.
        // Approval assigns a fresh outRefundNo, and a later query then reports SUCCESS.
        val manual = WxRefund.createAndSave(payment, "HISR-3", "退款成功", "MANUAL-${System.nanoTime()}", 30)
        assertEquals("只有手动退款状态为待放行的记录，才能执行放行操作", get("/admin/wxRefund/approveWxRefund?id=${manual.id}").getStr("msg"))
        assertEquals("ok", get("/admin/wxRefund/requestWxRefund?id=${manual.id}").getStr("state"))
        assertEquals("已发起微信退款，请勿重复操作", get("/admin/wxRefund/requestWxRefund?id=${manual.id}").getStr("msg"))
        assertEquals("ok", get("/admin/wxRefund/approveWxRefund?id=${manual.id}").getStr("state"))
        val approved = WxRefund.DAO.findById(manual.id)
        assertEquals(WxRefund.ManualWxRefundState.APPROVED.code, approved.manualWxRefundState)
        assertNotEquals(manual.outRefundNo, approved.outRefundNo)
        assertEquals("ok", get("/admin/wxRefund/queryWxOrder?id=${manual.id}").getStr("state"))
        assertEquals("SUCCESS", WxRefund.DAO.findById(manual.id).refundStatus)
    }

    /**
     * An initial sync records today's baseline, because other tests may already have paid today.
     * The new payments are 100 + 250 = 350 fen = 3.50 yuan, and the refund is 30 fen = 0.30 yuan.
     * The net equals pay minus refund. BigDecimal equality checks scale, so these totals must come
     * back with two decimals.
     */
    @Test
    fun syncDownloadAndRemarkWxBill() {
        val today = DateUtil.today()
        get("/admin/wxCheck/syncWxBill?date=$today")
        val before = WxCheck.findOneByDate(Date())!!
        paidOrder("JZ-BILL1", 100, "HIS-BILL1")
        val second = paidOrder("JZ-BILL2", 250, "HIS-BILL2")
        WxServices.refund(ServiceType.MEN_ZHEN, second, 30, "HISR-BILL", null)

        assertEquals("ok", get("/admin/wxCheck/syncWxBill?date=$today").getStr("state"))
        val after = WxCheck.findOneByDate(Date())!!
        assertEquals(BigDecimal("3.50"), after.wxPayAmount!! - before.wxPayAmount!!)
        assertEquals(BigDecimal("0.30"), after.wxRefundAmount!! - before.wxRefundAmount!!)
        assertEquals(after.wxPayAmount!! - after.wxRefundAmount!!, after.wxNetIn)
        assertEquals(WxCheck.STATE_UNMATCH, after.payState)
        val bill = text("/admin/wxCheck/downloadWxBill?date=$today")
        assertTrue(bill.startsWith("交易时间") && bill.contains(second.outTradeNo), bill)

        // A day without a bill.
        assertEquals("ok", get("/admin/wxCheck/syncWxBill?date=2020-01-01").getStr("state"))
        val empty = WxCheck.findOneByDate(DateUtil.parseDate("2020-01-01"))!!
        assertEquals(listOf(BigDecimal("0.00"), BigDecimal("0.00"), BigDecimal("0.00")), listOf(empty.wxPayAmount, empty.wxRefundAmount, empty.wxNetIn))
        assertEquals("当日无账单", FileUtil.readUtf8String(buildBillPath(DateUtil.parseDate("2020-01-01"))))
        // Deleting the file first means the download cannot reuse one from an earlier run, and it
        // must still answer with the no-bill text.
        FileUtil.del(buildBillPath(DateUtil.parseDate("2020-01-02")))
        assertEquals("当日无账单", text("/admin/wxCheck/downloadWxBill?date=2020-01-02"))

        assertEquals("ok", get("/admin/wxCheck/setRemark?id=${empty.id}&remark=元旦无交易").getStr("state"))
        assertEquals("元旦无交易", WxCheck.DAO.findById(empty.id).remark)
    }

    /**
     * The check for no row at the start requires that nothing earlier in the run has synced
     * yesterday. triggerJob only fires the job and does not wait for it, so awaitRow polls until
     * the row appears.
     */
    @Test
    fun dailyJobSyncsYesterdaysBill() {
        val yesterday = DateUtil.yesterday()
        assertNull(WxCheck.findOneByDate(yesterday))
        StdSchedulerFactory.getDefaultScheduler().triggerJob(JobKey.jobKey("syncWxBill"))
        assertTrue(awaitRow("select count(*) from wxcheck where date=?", DateUtil.formatDate(yesterday)))
        assertTrue(FileUtil.exist(buildBillPath(yesterday)))
    }

    /**
     * The helper puts the same value on the pay side and the refund side, so each row of the table
     * checks both states at once. The third value is the expected state: 1 for a match and 0
     * otherwise. "12.5" against "12.50" must still match, so amounts are compared by value and not
     * by scale. A null on either side gives 0 and no payDiff. 10.00 against 9.99 gives a payDiff
     * of 0.01.
     */
    @Test
    fun matchStates() {
        fun check(wx: String?, his: String?) = WxCheck(Date()).apply {
            wxPayAmount = wx?.let(::BigDecimal)
            hisPayAmount = his?.let(::BigDecimal)
            wxRefundAmount = wx?.let(::BigDecimal)
            hisRefundAmount = his?.let(::BigDecimal)
            updatePayState()
            updateRefundState()
        }
        for ((wx, his, state) in listOf(Triple("10.00", "10.00", 1), Triple("12.5", "12.50", 1), Triple("10.00", "9.99", 0),
            Triple(null, "1.00", 0), Triple("1.00", null, 0))) {
            val c = check(wx, his)
            assertEquals(listOf(state, state), listOf(c.payState, c.refundState), "$wx / $his")
        }
        assertEquals(BigDecimal("0.01"), check("10.00", "9.99").payDiff)
        assertNull(check("1.00", null).payDiff)
    }

    /**
     * Two thousand numbers are made in a tight loop, so uniqueness must hold within the same
     * instant. Order numbers stay within WeChat Pay's 32-character out_trade_no limit and refund
     * numbers within its 64-character out_refund_no limit. The refund numbers must fit even with a
     * 60-character base.
     */
    @Test
    fun orderAndRefundNumbersAreUnique() {
        val orders = (1..2000).map { PaymentKit.newOrderId(ServiceType.ZHEN_JIAN) }
        assertEquals(orders.size, orders.toSet().size)
        assertTrue(orders.all { it.length <= 32 && it.startsWith("3") })
        val refunds = (1..2000).map { PaymentKit.newRefundNo(ServiceType.ZHU_YUAN, "R".repeat(60)) }
        assertEquals(refunds.size, refunds.toSet().size)
        assertTrue(refunds.all { it.length <= 64 })
    }

    /**
     * fenToYuan must return scale 2, because assertEquals on BigDecimal also compares scale. The
     * double 1.005 is stored slightly below 1.005, yet the expected result is 101, so yuanToFen
     * must not simply truncate the binary value.
     */
    @Test
    fun moneyConvertsExactly() {
        assertEquals(BigDecimal("0.01"), MoneyKit.fenToYuan(1))
        assertEquals(BigDecimal("123.45"), MoneyKit.fenToYuan(12345))
        assertEquals(29, MoneyKit.yuanToFen(0.29))
        assertEquals(1999, MoneyKit.yuanToFen(19.99))
        assertEquals(101, MoneyKit.yuanToFen(1.005))
    }
}
