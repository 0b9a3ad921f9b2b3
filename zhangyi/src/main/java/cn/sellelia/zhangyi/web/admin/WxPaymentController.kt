/*
 * Admin endpoints for WeChat payment records whose status flow stalled. queryWxOrder asks WeChat
 * for the order status and writes it back into the local record. requestHisRecharge marks a
 * payment as requested for manual HIS recharge, but only after the model's checks pass.
 * approveHisRecharge always answers with a fail result.
 */
package cn.sellelia.zhangyi.web.admin

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.model.WxPayment
import cn.sellelia.zhangyi.common.weixin.WxServices
import cn.sellelia.zhangyi.web.interceptor.ExceptionInterceptor
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.kit.Ret

/**
 * 微信支付订单相关 API，用于处理状态流转中断的支付记录
 */
open class WxPaymentController: Controller() {

    /**
     * 根据支付订单号查询微信预下单的支付状态
     */
    open fun queryWxOrder(@Para("outTradeNo") outTradeNo: String) {
        // Any exception, including the !! on an unknown order number, is caught here and its
        // message is returned in a fail result instead of propagating.
        try {
            val payment = WxPayment.findOneByOutTradeNo(outTradeNo)!!
            // The WeChat transaction id argument is null, so the query relies on the merchant
            // order number alone.
            val query = WxServices.wxPayService.queryOrder(null, payment.outTradeNo)
            // The local record is updated before responding, so the ok result carries the same
            // query data that was stored.
            payment.updateOnPay(query)
            renderJson(Ret.ok().setObj(query))
        } catch (e: Exception) {
            renderJson(Ret.fail().setObj(e.message ?: "未知错误"))
        }
    }

    /**
     * 申请手动向HIS充值
     */
    @Before(ExceptionInterceptor::class)
    open fun requestHisRecharge(@Para("outTradeNo") outTradeNo: String) {
        val payment = WxPayment.findOneByOutTradeNo(outTradeNo)!!
        // 规则校验：
        val checkRet = payment.checkBeforeHisRecharge()
        // A failed check is rendered as-is and the payment is left unchanged.
        if (checkRet.isFail) return renderJson(checkRet)

        // The state is set only after the checks pass, and update persists it.
        payment.manualHisRechargeState = WxPayment.ManualHisRechargeState.REQUESTED.code
        payment.update()
        renderJson(Ret.ok())
    }

    /**
     * 放行手动HIS充值
     */
    open fun approveHisRecharge(@Para("outTradeNo") outTradeNo: String) {
        // TODO approveHisRecharge
        renderJson(Ret.fail().setMsg("未实现"))
    }

}
