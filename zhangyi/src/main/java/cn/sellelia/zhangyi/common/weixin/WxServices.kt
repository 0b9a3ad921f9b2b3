/*
 * Reads every setting from weixin.setting once, the first time the object is used, and builds the
 * shared mini-program, official-account and pay clients from them. The pay methods build a JSAPI
 * unified order through createUnifiedOrderRequest and place it with the pay client. They then hand
 * the request and result to a callback, which by default saves a WxPayment. The refund methods
 * save or update a WxRefund before calling WeChat, and they report remote failures to DingRobot
 * instead of throwing. The bill methods download one day's statement to a local file and sync it
 * into WxCheck, while sendSubscribeMessage sends subscription messages and records each attempt.
 */
package cn.sellelia.zhangyi.common.weixin

import cn.binarywang.wx.miniapp.api.WxMaService
import cn.binarywang.wx.miniapp.api.impl.WxMaServiceImpl
import cn.binarywang.wx.miniapp.bean.WxMaSubscribeMessage
import cn.binarywang.wx.miniapp.config.impl.WxMaDefaultConfigImpl
import cn.sellelia.zhangyi.common.kit.DingRobot
import cn.sellelia.zhangyi.common.kit.PaymentKit
import cn.sellelia.zhangyi.common.kit.ServiceType
import cn.sellelia.zhangyi.common.model.Patient
import cn.sellelia.zhangyi.common.model.SysConfig
import cn.sellelia.zhangyi.common.model.WxCheck
import cn.sellelia.zhangyi.common.model.WxPatient
import cn.sellelia.zhangyi.common.model.WxPayment
import cn.sellelia.zhangyi.common.model.WxRefund
import cn.sellelia.zhangyi.common.model.WxSubscribeMessage
import cn.hutool.core.date.DateTime
import cn.hutool.core.date.DateUtil
import cn.hutool.core.exceptions.ExceptionUtil
import cn.hutool.core.io.FileUtil
import cn.hutool.core.util.RandomUtil
import cn.hutool.json.JSONUtil
import cn.hutool.log.Log
import cn.hutool.setting.Setting
import com.github.binarywang.wxpay.bean.order.WxPayMpOrderResult
import com.github.binarywang.wxpay.bean.request.WxPayRefundRequest
import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderRequest
import com.github.binarywang.wxpay.bean.result.WxPayBillResult
import com.github.binarywang.wxpay.config.WxPayConfig
import com.github.binarywang.wxpay.constant.WxPayConstants
import com.github.binarywang.wxpay.exception.WxPayException
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl
import me.chanjar.weixin.mp.api.WxMpService
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl
import me.chanjar.weixin.mp.bean.result.WxMpOAuth2AccessToken
import me.chanjar.weixin.mp.config.impl.WxMpDefaultConfigImpl
import java.io.File
import java.util.Date

@Suppress("UNUSED")
object WxServices {

  /**
   * The setting is loaded while the object initializes. The pay fields below use !!, so a missing
   * pay.mchName, pay.onPay, pay.onRefund or pay.billDir key makes object initialization fail.
   */
  private val setting = Setting("weixin.setting")

  /**
   * Used as the prefix of every order body, for example "<mchName>-门诊预交金".
   */
  private val mchName = setting["pay.mchName"]!!

  // 微信支付完成后的消息回调接口
  val onPay: String = setting["pay.onPay"]!!

  // 微信退款完成后的回调接口
  val onRefund: String = setting["pay.onRefund"]!!

  // 微信下载账单文件的本地存储路径
  val billDir: String = setting["pay.billDir"]!!

  // 微信消息模板ID
  val yuyueMessageId = setting["message.yuyue.id"] ?: ""
  /**
   * Missing template keys fall back to an empty string. sendSubscribeMessage returns early for a
   * blank id, so a message type without a configured template is skipped without error. These ids
   * also serve as the keys of the type lookup in that method.
   */
  val yuyueMessagePage = setting["message.yuyue.page"] ?: ""
  val quxiaoMessageId = setting["message.quxiao.id"] ?: ""
  val quxiaoMessagePage = setting["message.quxiao.page"] ?: ""
  val guahaoMessageId = setting["message.guahao.id"] ?: ""
  val guahaoMessagePage = setting["message.guahao.page"] ?: ""
  val jiaofeiMessageId = setting["message.jiaofei.id"] ?: ""
  val jiaofeiMessagePage = setting["message.jiaofei.page"] ?: ""
  val tuifeiMessageId = setting["message.tuifei.id"] ?: ""
  val tuifeiMessagePage = setting["message.tuifei.page"] ?: ""
  val chongzhiMessageId = setting["message.chongzhi.id"] ?: ""
  val chongzhiMessagePage = setting["message.chongzhi.page"] ?: ""
  val tuikuanMessageId = setting["message.tuikuan.id"] ?: ""
  val tuikuanMessagePage = setting["message.tuikuan.page"] ?: ""
  val guahaoQuxiaoMessageId = setting["message.guahaoQuxiao.id"] ?: ""
  val guahaoQuxiaoMessagePage = setting["message.guahaoQuxiao.page"] ?: ""
  val paiduiMessageId = setting["message.paidui.id"] ?: ""
  val paiduiMessagePage = setting["message.paidui.page"] ?: ""
  val tingzhenMessageId = setting["message.tingzhen.id"] ?: ""
  val tingzhenMessagePage = setting["message.tingzhen.page"] ?: ""
  val tijianYuyueMessageId = setting["message.tijian.yuyue.id"] ?: ""
  val tijianYuyueMessagePage = setting["message.tijian.yuyue.page"] ?: ""
  val tijianQuxiaoMessageId = setting["message.tijian.quxiao.id"] ?: ""
  val tijianQuxiaoMessagePage = setting["message.tijian.quxiao.page"] ?: ""
  val bingliAcceptMessageId = setting["message.bingli.accept.id"] ?: ""
  val bingliAcceptMessagePage = setting["message.bingli.accept.page"] ?: ""
  val bingliRejectMessageId = setting["message.bingli.reject.id"] ?: ""
  val bingliRejectMessagePage = setting["message.bingli.reject.page"] ?: ""

  val natTemplateId = setting["natTemplateId"] ?: ""

  private val log = Log.get()

  /**
   * Mini-program client used by sendSubscribeMessage, built once from the ma.appId and
   * ma.appSecret keys.
   */
  val wxMaService: WxMaService = WxMaServiceImpl().also {
    val config = WxMaDefaultConfigImpl()
    config.setAppid(setting["ma.appId"])
    config.setSecret(setting["ma.appSecret"])
    it.wxMaConfig = config
  }

  /**
   * Official-account client behind the OAuth2 helpers. Missing mp.* keys become empty strings
   * instead of failing at startup, so a bad configuration only shows up when a call is made.
   */
  val wxMpService: WxMpService = WxMpServiceImpl().also {
    val config = WxMpDefaultConfigImpl()
    config.setAppId(setting["mp.appId"] ?: "")
    config.setSecret(setting["mp.appSecret"] ?: "")
    config.setToken(setting["mp.token"] ?: "")
    config.setAesKey(setting["mp.aesKey"] ?: "")
    it.wxMpConfigStorage = config
  }

  /**
   * Pay client shared by orders, refunds and bill downloads. pay.baseUrl replaces the library's
   * default API host only when it is present and not blank. Whether subMchId is set also decides,
   * in createUnifiedOrderRequest, if the payer goes into subOpenid or openid.
   */
  val wxPayService: WxPayServiceImpl = WxPayServiceImpl().also {
    val config = WxPayConfig()
    config.appId = setting["pay.appId"]
    config.subAppId = setting["pay.subAppId"]
    config.mchId = setting["pay.mchId"]
    config.subMchId = setting["pay.subMchId"]
    config.mchKey = setting["pay.mchKey"]
    config.keyPath = setting["pay.keyPath"] // 证书文件的路径
    setting["pay.baseUrl"]?.takeIf { it.isNotBlank() }?.let { url -> config.payBaseUrl = url }
    it.config = config
  }

  /**
   * Kotlin evaluates default arguments on each call, so every URL built without an explicit state
   * gets a fresh random 8-character state. The default scope is snsapi_base.
   */
  fun getMpOAuth2AuthorizationUrl(
    redirectUrl: String,
    scope: String = "snsapi_base",
    state: String = RandomUtil.randomString(8)
  ): String {
    return wxMpService.oauth2buildAuthorizationUrl(redirectUrl, scope, state)
  }

  /**
   * Any exception, such as one caused by an invalid code, is swallowed and returned as null
   * without logging. Callers must treat null as a failed exchange.
   */
  fun getMpOAuth2AccessToken(code: String): WxMpOAuth2AccessToken? {
    return try {
      wxMpService.oauth2getAccessToken(code)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * 支付
   * @param serviceType ServiceType 服务类型
   * @param amount Int 支付金额（分）
   * @param ip String IP地址
   * @param patient Patient 就诊卡信息
   * @param remark String 备注
   * @param callback Function2<WxPayUnifiedOrderRequest,WxPayMpOrderResult,Unit> 回调函数
   * @return WxPayMpOrderResult 小程序调用支付的请求参数
   */
  fun pay(
    serviceType: ServiceType,
    amount: Int,
    ip: String,
    patient: Patient,
    remark: String = "",
    callback: (WxPayUnifiedOrderRequest, WxPayMpOrderResult) -> Unit = { request, result ->
      WxPayment.createAndSave(serviceType, patient, request, result)
    }
  ): WxPayMpOrderResult {
    // A zero or negative amount throws IllegalArgumentException before anything reaches WeChat.
    // The amount is in fen, so 1250 means 12.50 yuan.
    require(amount > 0) { "金额不正确" }
    // attach carries the card number as JSON, for example {"jzCardNo":"123"}, and is sent with the
    // order.
    val attach = JSONUtil.toJsonStr(mapOf("jzCardNo" to patient.jzCardNo))
    val openid = patient.openid
    val unifiedOrderRequest = createUnifiedOrderRequest(
      serviceType,
      openid,
      amount,
      ip,
      remark = remark,
      attach = attach
    )
    // The cast relies on createUnifiedOrderRequest always setting trade type JSAPI. The callback
    // runs only after createOrder returns, so a failed order saves no WxPayment.
    val orderResult = wxPayService.createOrder(unifiedOrderRequest) as WxPayMpOrderResult
    callback.invoke(unifiedOrderRequest, orderResult)
    return orderResult
  }

  /**
   * 支付
   * @param serviceType ServiceType 服务类型
   * @param outTradeNo String? 商户订单号，为空时自动生成
   * @param amount Int 支付金额（分）
   * @param ip String IP地址
   * @param patient WxPatient 就诊人信息
   * @param remark String 备注
   * @param callback Function2<WxPayUnifiedOrderRequest,WxPayMpOrderResult,Unit> 回调函数
   * @return WxPayMpOrderResult 小程序调用支付的请求参数
   */
  fun pay(
    serviceType: ServiceType,
    outTradeNo: String? = null,
    amount: Int,
    ip: String,
    patient: WxPatient,
    remark: String = "",
    callback: (WxPayUnifiedOrderRequest, WxPayMpOrderResult) -> Unit = { request, result ->
      WxPayment.createAndSave(serviceType, patient, request, result)
    }
  ): WxPayMpOrderResult {
    // Same flow as the Patient overload, except that a caller-supplied outTradeNo is passed
    // through. A null or blank outTradeNo falls back to a generated order id.
    require(amount > 0) { "金额不正确" }
    val attach = JSONUtil.toJsonStr(mapOf("jzCardNo" to patient.jzCardNo))
    val openid = patient.openid
    val unifiedOrderRequest = createUnifiedOrderRequest(
      serviceType,
      openid,
      amount,
      ip,
      outTradeNo,
      remark,
      attach
    )
    val orderResult = wxPayService.createOrder(unifiedOrderRequest) as WxPayMpOrderResult
    callback.invoke(unifiedOrderRequest, orderResult)
    return orderResult
  }

  /**
   * 自动退款入口程序
   * @param serviceType ServiceType 服务类型
   * @param wxPayment WxPayment 支付记录
   * @param amount Int 退款金额，单位：分
   * @param hisRefundNo String HIS系统的退款流水号，从HIS上传的参数中获取
   * @param outRefundNo String? 微信的退款流水号
   */
  fun refund(
    serviceType: ServiceType,
    wxPayment: WxPayment,
    amount: Int,
    hisRefundNo: String,
    outRefundNo: String?
  ) {
    // The !! operators throw NullPointerException, before any record is written, when the payment
    // has no transactionId or, if outRefundNo is null, no hisReceiptNo. Passing outRefundNo reuses
    // that number instead of generating a new one.
    val refundRequest = WxPayRefundRequest.newBuilder()
      .transactionId(wxPayment.transactionId!!)
      .outRefundNo(outRefundNo ?: PaymentKit.newRefundNo(serviceType, wxPayment.hisReceiptNo!!))
      .totalFee(wxPayment.totalFee)
      .refundFee(amount)
      .notifyUrl(onRefund)
      .build()
    // The refund record is saved before the remote call, so it exists even when WeChat rejects the
    // refund; a record that cannot be saved throws and nothing is sent. Failures of the remote call
    // only go to DingRobot and are not rethrown.
    val wxRefund = WxRefund.createAndSave(
      wxPayment,
      hisRefundNo,
      "退款成功",
      refundRequest.outRefundNo,
      amount
    )

    try {
      wxPayService.refund(refundRequest)
    } catch (e: Exception) {
      log.debug(e.message, e)
      // The 200 argument limits the one-line stack trace, which keeps the alert text short.
      val err = ExceptionUtil.stacktraceToOneLineString(e, 200)
      DingRobot.sendTextWhenWxRefundError(wxRefund, err)
    }
  }

  /**
   * 按退款记录发起退款
   * @param wxRefund WxRefund 退款记录
   */
  fun refund(wxRefund: WxRefund) {
    // This overload always generates a new refund number, which replaces wxRefund.outRefundNo.
    // Each call therefore sends WeChat a request under a new number rather than the one stored
    // earlier.
    val refundRequest = WxPayRefundRequest.newBuilder()
      .transactionId(wxRefund.transactionId)
      .outRefundNo(
        PaymentKit.newRefundNo(
          wxRefund.getServiceType(),
          wxRefund.hisReceiptNo
        )
      )
      .totalFee(wxRefund.totalAmount)
      .refundFee(wxRefund.amount)
      .notifyUrl(onRefund)
      .build()

    // 处理人工退款流程
    if (wxRefund.manualWxRefundState == WxRefund.ManualWxRefundState.REQUESTED.code) {
      // Only a REQUESTED manual refund moves to APPROVED; every other state is left unchanged.
      wxRefund.manualWxRefundState = WxRefund.ManualWxRefundState.APPROVED.code
    }
    wxRefund.outRefundNo = refundRequest.outRefundNo
    // State and refund number are saved before the remote call, so they persist even when WeChat
    // rejects the refund.
    wxRefund.update()

    // A failure is logged at debug level and sent to DingRobot with the record, and the method
    // then returns normally.
    try {
      wxPayService.refund(refundRequest)
    } catch (e: Exception) {
      log.debug(e.message, e)
      val err = ExceptionUtil.stacktraceToOneLineString(e, 200)
      DingRobot.sendTextWhenWxRefundError(wxRefund, err)
    }
  }

  /**
   * When WeChat answers with the return message "No Bill Exist", this method writes a placeholder
   * file for that date and returns a summary of zero totals. A day without trades still gets a
   * file this way and syncs as empty. Any other WxPayException is rethrown.
   */
  fun downloadAndSaveWxBill(billDate: Date): WxPayBillResult? {
    return try {
      downloadAndSaveBill(
        wxPayService,
        billDate
      )
    } catch (e: WxPayException) {
      // 生成当日无账单文件
      if (e.returnMsg == "No Bill Exist") {
        FileUtil.writeUtf8String("当日无账单", buildBillPath(billDate))
        WxPayBillResult().apply {
          this.totalRecord = "0"
          this.totalFee = "0.00"
          this.totalAmount = "0.00"
          this.totalRefundFee = "0.00"
        }
      } else throw e
    }
  }

  /**
   * 同步账单
   * @param billDate Date 账单日
   */
  fun syncWxBill(billDate: Date) {
    // The download comes first, so WxCheck.sync receives either the real summary or the zero
    // summary. An exception from the download skips the sync.
    val wxPayBillResult = downloadAndSaveWxBill(billDate)
    WxCheck.sync(billDate, wxPayBillResult)
  }

  /**
   * An existing file for the date is returned as is, including the placeholder written for days
   * without a bill. Otherwise the bill is downloaded and synced, and a File for the same path is
   * returned.
   */
  fun getOrDownloadBillFile(billDate: Date): File {
    val path = buildBillPath(billDate)
    val file = File(path)
    if (file.exists())
      return file
    syncWxBill(billDate) // 同步微信账单
    return File(path)
  }

  /**
   * 关闭微信支付
   */
  fun disablePayment() {
    // 停止微信支付功能
    SysConfig.updateWxPayEnabled(false)
    DingRobot.sendText("HIS充值退款服务连续失败已达5次，微信支付功能自动关闭")
  }

  private fun createUnifiedOrderRequest(
    serviceType: ServiceType,
    openid: String,
    amount: Int,
    ip: String,
    outTradeNo: String? = null,
    remark: String = "",
    attach: String = ""
  ): WxPayUnifiedOrderRequest {
    // The order starts now and expires 10 minutes later, both formatted as yyyyMMddHHmmss. For
    // example, a start at 09:00:00 gives an expiry at 09:10:00.
    val now = DateTime.now()
    val startTimeString = DateUtil.format(now, "yyyyMMddHHmmss")
    val expireTimeString = DateUtil.format(DateUtil.offsetMinute(now, 10), "yyyyMMddHHmmss")
    // With mchName "X", GUA_HAO and remark "复诊", the body is "X-挂号缴费-复诊"; a blank remark adds
    // nothing. The when has no else branch, so every ServiceType constant needs a branch here.
    val bodyString = buildString {
      append(mchName)
      append('-')
      append(
        when (serviceType) {
          ServiceType.MEN_ZHEN -> "门诊预交金"
          ServiceType.ZHU_YUAN -> "住院预交金"
          ServiceType.ZHEN_JIAN -> "诊间缴费"
          ServiceType.GUA_HAO -> "挂号缴费"
        }
      )
      append(if (remark.isNotBlank()) "-$remark" else "")
    }
    val wxPayUnifiedOrderRequestBuilder = WxPayUnifiedOrderRequest.newBuilder()
      .tradeType(WxPayConstants.TradeType.JSAPI)
      .body(bodyString)
      .outTradeNo(
        if (outTradeNo.isNullOrBlank()) {
          PaymentKit.newOrderId(serviceType)
        } else outTradeNo
      )
      .totalFee(amount)
      .spbillCreateIp(ip)
      .timeStart(startTimeString)
      .timeExpire(expireTimeString)
      .notifyUrl(onPay)
      .attach(attach)
    val config = wxPayService.config
    // When a sub-merchant is configured, the payer's openid is sent as subOpenid; otherwise it is
    // sent as openid.
    if (!config.subMchId.isNullOrBlank()) {
      wxPayUnifiedOrderRequestBuilder.subOpenid(openid)
    } else {
      wxPayUnifiedOrderRequestBuilder.openid(openid)
    }
    return wxPayUnifiedOrderRequestBuilder.build()
  }

  /**
   * Sends one subscription message and saves the attempt as a WxSubscribeMessage with a success
   * flag and error text. Send failures are stored, not thrown. A blank messageId returns before
   * anything is checked or saved.
   */
  fun sendSubscribeMessage(
    messageId: String?,
    messagePage: String?,
    messageDataList: List<WxMaSubscribeMessage.Data>,
    openid: String,
    companionId: String
  ) {
    if (messageId.isNullOrBlank()) return

    // 消息类型
    val type = when {
      // The first matching id wins, so if two keys hold the same template id, the earlier branch
      // decides the type. Blank messageIds have already returned, so template ids left empty never
      // match.
      messageId == yuyueMessageId -> "Yuyue"
      messageId == quxiaoMessageId -> "QuxiaoYuyue"
      messageId == guahaoMessageId -> "Guahao"
      messageId == guahaoQuxiaoMessageId -> "QuxiaoGuahao"
      messageId == paiduiMessageId -> "Paidui"
      messageId == tingzhenMessageId -> "Tingzhen"
      messageId == tijianYuyueMessageId -> "TijianYuyue"
      messageId == tijianQuxiaoMessageId -> "QuxiaoTijianYuyue"
      messageId == bingliAcceptMessageId -> "BingliAccept"
      messageId == bingliRejectMessageId -> "BingliReject"
      messageId == jiaofeiMessageId -> "Jiaofei"
      messageId == tuifeiMessageId -> "Tuifei"
      messageId == chongzhiMessageId -> "Chongzhi"
      messageId == tuikuanMessageId -> "Tuikuan"
      else -> "Unknown"
    }

    if (WxSubscribeMessage.exists(paiduiMessageId, openid, type, companionId, true))
      return // 重复的不发送

    var wxMaSubscribeMessage = WxMaSubscribeMessage.builder()
      .run {
        if (!messagePage.isNullOrBlank()) page(messagePage)
        templateId(messageId)
        toUser(openid)
        data(messageDataList)
        build()
      }
    // One timestamp is taken before sending and stored as sendTime for both the success and the
    // failure record.
    val now = Date()
    try {
      wxMaService.msgService.sendSubscribeMsg(wxMaSubscribeMessage)
      WxSubscribeMessage(
        templateId = wxMaSubscribeMessage.templateId,
        openid = wxMaSubscribeMessage.toUser,
        data = wxMaSubscribeMessage.data,
        type = type,
        companionId = companionId,
        sendTime = now,
        sendSuccess = true,
        error = "OK"
      ).save()
    } catch (e: Exception) {
      WxSubscribeMessage(
        templateId = wxMaSubscribeMessage.templateId,
        openid = wxMaSubscribeMessage.toUser,
        data = wxMaSubscribeMessage.data,
        type = type,
        companionId = companionId,
        sendTime = now,
        sendSuccess = false,
        error = e.message ?: "未知错误"
      ).save()
    }
  }

}
