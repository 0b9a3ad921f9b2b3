/*
 * Keeps one reconciliation row per bill date that compares WeChat Pay totals with the hospital
 * system's totals for payments and refunds. The two `sync` overloads each fill in one side: they
 * fetch or create the row for the date, set their own amounts and net income, recompute both match
 * states, then write the row back. The state methods only produce a difference once both sides are
 * present, so a date stays unmatched until both syncs have run. `statByDay` turns a date range
 * into one record per calendar day, filling gaps with zero amounts.
 */
package cn.sellelia.zhangyi.common.model

import cn.sellelia.zhangyi.common.kit.MoneyKit
import cn.sellelia.zhangyi.common.weixin.getPayAmount
import cn.sellelia.zhangyi.common.weixin.getRefundAmount
import cn.hutool.core.date.DateField
import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil

import com.github.binarywang.wxpay.bean.result.WxPayBillResult
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import com.jfinal.plugin.activerecord.Record

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

class WxCheck() : Model<WxCheck>() {
    var id: Int
        get() = getInt("id")
        set(value) {
            set("id", value)
        }
    var date: Date
        get() = get("date")
        set(value) {
            set("date", value)
        }
    var wxNetIn: BigDecimal?
        get() = get("wxNetIn")
        set(value) {
            set("wxNetIn", value)
        }
    var hisNetIn: BigDecimal?
        get() = get("hisNetIn")
        set(value) {
            set("hisNetIn", value)
        }
    var hisPayQuantity: Int
        get() = getInt("hisPayQuantity")
        set(value) {
            set("hisPayQuantity", value)
        }
    var wxPayAmount: BigDecimal?
        get() = get("wxPayAmount")
        set(value) {
            set("wxPayAmount", value)
        }
    var hisPayAmount: BigDecimal?
        get() = get("hisPayAmount")
        set(value) {
            set("hisPayAmount", value)
        }
    var hisRefundQuantity: Int?
        get() = getInt("hisRefundQuantity")
        set(value) {
            set("hisRefundQuantity", value)
        }
    var wxRefundAmount: BigDecimal?
        get() = get("wxRefundAmount")
        set(value) {
            set("wxRefundAmount", value)
        }
    var hisRefundAmount: BigDecimal?
        get() = get("hisRefundAmount")
        set(value) {
            set("hisRefundAmount", value)
        }
    var payState: Int?
        get() = getInt("payState")
        set(value) {
            set("payState", value)
        }
    var payDiff: BigDecimal?
        get() = get("payDiff")
        set(value) {
            set("payDiff", value)
        }
    var refundState: Int?
        get() = getInt("refundState")
        set(value) {
            set("refundState", value)
        }
    var refundDiff: BigDecimal?
        get() = get("refundDiff")
        set(value) {
            set("refundDiff", value)
        }
    var remark: String?
        get() = getStr("remark")
        set(value) {
            set("remark", value)
        }


    constructor(date: Date) : this() {
        this.date = date
    }

    fun updatePayState() {
        // A null on either side counts as unmatched; for example 1.0 against 1.00 fails `==`
        // because BigDecimal equality includes scale, but both convert to the same fen count, so
        // the row matches.
        payState = when {
            wxPayAmount == null -> STATE_UNMATCH
            hisPayAmount == null -> STATE_UNMATCH
            wxPayAmount == hisPayAmount -> STATE_MATCH
            MoneyKit.yuanToFen(wxPayAmount!!.toDouble()) == MoneyKit.yuanToFen(hisPayAmount!!.toDouble()) -> STATE_MATCH
            else -> STATE_UNMATCH
        }
        // `payDiff` is left at its stored value until both amounts are known, so a one-sided row
        // keeps whatever difference it held before.
        if (wxPayAmount != null && hisPayAmount != null) {
            payDiff = wxPayAmount!! - hisPayAmount!!
        }
    }

    fun updateRefundState() {

        // Uses the same null and fen-comparison rules as `updatePayState`, applied to the refund
        // amounts.
        refundState = when {
            wxRefundAmount == null -> STATE_UNMATCH
            hisRefundAmount == null -> STATE_UNMATCH
            wxRefundAmount == hisRefundAmount -> STATE_MATCH
            MoneyKit.yuanToFen(wxRefundAmount!!.toDouble()) == MoneyKit.yuanToFen(hisRefundAmount!!.toDouble()) -> STATE_MATCH
            else -> STATE_UNMATCH
        }
        if (wxRefundAmount != null && hisRefundAmount != null) {
            refundDiff = wxRefundAmount!! - hisRefundAmount!!
        }
    }


    companion object {
        const val TABLE = "wxcheck"
        /**
         * The states written by updatePayState and updateRefundState.
         */
        const val STATE_UNMATCH = 0
        const val STATE_MATCH = 1
        /**
         * Bound to the "main" data source and used only as a query template, never saved itself.
         */
        val DAO: WxCheck = WxCheck().use("main").dao()


        fun paginate(pageNumber: Int, pageSize: Int): Page<WxCheck> {
            return DAO.paginate(pageNumber, pageSize, "select *", "from `${TABLE}`")
        }

        fun findOne(attrName: String, attrValue: Any): WxCheck? {
            // escape backticks so the column name cannot break out of its quoting
            val column = attrName.replace("`", "``")
            // The column name is placed in the SQL text while the value is bound as a parameter;
            // `limit 1` returns the first row if several match.
            return DAO.findFirst("select * from `${TABLE}` WHERE `${column}`=? limit 1", attrValue)
        }

        fun exists(attrName: String, attrValue: Any): Boolean {
            return findOne(attrName, attrValue) != null
        }

        fun findOneByDate(date: Date): WxCheck? {
            // Dates are compared as `yyyy-MM-dd` strings, so any time of day on `date` is ignored.
            val formatted = DateUtil.formatDate(date)
            return findOne("date", formatted)
        }

        fun findByDate(startDate: Date, endDate: Date) =
                DAO.find("select * from ${TABLE} WHERE date between ? and ?", DateUtil.formatDate(startDate), DateUtil.formatDate(endDate))

        fun updateRemark(id: Int, remark: String): Int {
            return Db.use("main").update("update wxcheck set remark=? where id=?", remark, id)
        }

        fun getOrCreate(date: Date): WxCheck {
            // A new row holds only its date when first saved; callers fill in the amounts and call
            // `update` afterwards.
            return findOneByDate(date) ?: let {
                WxCheck(date).also { it.save() }
            }
        }

        fun sync(billDate: Date, wxPayBillResult: WxPayBillResult?) {
            if (wxPayBillResult == null) {
                return
            }

            getOrCreate(billDate).also {
                it.wxPayAmount = getPayAmount(wxPayBillResult)
                it.wxRefundAmount = getRefundAmount(wxPayBillResult)
                // The `!!` requires the bill result to yield both a pay and a refund amount; net
                // income is pay minus refund.
                it.wxNetIn = it.wxPayAmount!! - it.wxRefundAmount!!
                it.updatePayState()
                it.updateRefundState()
                it.update()
            }

        }

        fun sync(billDate: Date, hisPayQuantity: Int, hisPayAmount: Int, hisRefundQuantity: Int, hisRefundAmount: Int) {
            getOrCreate(billDate).also {
                it.hisPayQuantity = hisPayQuantity
                // The hospital amounts arrive as integer fen and are stored as yuan, matching the
                // units of the WeChat side.
                it.hisPayAmount = MoneyKit.fenToYuan(hisPayAmount)
                it.hisRefundQuantity = hisRefundQuantity
                it.hisRefundAmount = MoneyKit.fenToYuan(hisRefundAmount)
                it.hisNetIn = it.hisPayAmount!! - it.hisRefundAmount!!
                it.updatePayState()
                it.updateRefundState()
                it.update()
            }

        }

        /**
         * 按天统计
         */
        fun statByDay(startDate: Date, endDate: Date): List<Record> {

            val wxCheckList = findByDate(startDate, endDate)
            val zero = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            // A missing WeChat amount is shown as 0.00 rather than null.
            val records = wxCheckList.map {
                Record()
                        .set("date", DateUtil.formatDate(it.date))
                        .set("wx_pay_amount", it.wxPayAmount ?: zero)
                        .set("wx_refund_amount", it.wxRefundAmount ?: zero)
            }.toMutableList()
            val days = records.map { it.getStr("date") }
            // Adds a zero row for every day in the range that has no stored row; for 1 to 3
            // January with only 2 January stored, rows for the 1st and 3rd are added.
            DateUtil.range(startDate, endDate, DateField.DAY_OF_YEAR).forEach {
                val day = it.toString(DatePattern.NORM_DATE_FORMAT)
                if (!days.contains(day)) {
                    records.add(Record().set("date", day).set("wx_pay_amount", zero).set("wx_refund_amount", zero))
                }
            }
            // Sorting the `yyyy-MM-dd` strings gives chronological order, because the fields are
            // fixed width and ordered from year down to day.
            return records.sortedBy { it.getStr("date") }
        }
    }
}
