/*
 * Turns a WeChat Pay bill into totals and a saved file. downloadAndSaveBill fetches one day's raw
 * bill of all orders and writes it under the bill directory as yyyyMMdd.csv. It then parses the
 * same text, which getPayAmount and getRefundAmount read.
 */
package cn.sellelia.zhangyi.common.weixin

import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import com.github.binarywang.wxpay.bean.result.WxPayBillResult
import com.github.binarywang.wxpay.constant.WxPayConstants
import com.github.binarywang.wxpay.service.WxPayService
import java.io.File
import java.math.BigDecimal
import java.util.Date

/**
 * 账单中的应结订单总金额（元）
 */
fun getPayAmount(wxPayBillResult: WxPayBillResult): BigDecimal = BigDecimal(wxPayBillResult.totalFee)

/**
 * 账单中的退款总金额（元）
 */
fun getRefundAmount(wxPayBillResult: WxPayBillResult): BigDecimal = BigDecimal(wxPayBillResult.totalRefundFee)

/**
 * 账单文件的本地路径：账单目录下的 yyyyMMdd.csv
 */
fun buildBillPath(billDate: Date): String =
    File(WxServices.billDir, "${DateUtil.format(billDate, "yyyyMMdd")}.csv").absolutePath

/**
 * 下载某日的全部订单账单，原样保存到账单文件后解析
 */
fun downloadAndSaveBill(wxPayService: WxPayService, billDate: Date): WxPayBillResult {
    val rawBill = wxPayService.downloadRawBill(DateUtil.format(billDate, "yyyyMMdd"), WxPayConstants.BillType.ALL, null, null)
    // The raw text is written before parsing, so the file exists even if parsing fails;
    // downloading the same day again overwrites it.
    FileUtil.writeUtf8String(rawBill, buildBillPath(billDate))
    return WxPayBillResult.fromRawBillResultString(rawBill, WxPayConstants.BillType.ALL)
}
