/*
 * Admin endpoints for WeChat refund records whose status flow stalled. They form a two-step manual
 * flow: requestWxRefund sets the manual refund state to REQUESTED once the model's checks pass.
 * approveWxRefund then runs the refund only while that state is REQUESTED. queryWxOrder refreshes
 * a record from WeChat's refund query, looked up by the merchant refund number.
 */
package cn.sellelia.zhangyi.web.admin

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.model.WxRefund
import cn.sellelia.zhangyi.common.weixin.WxServices
import cn.sellelia.zhangyi.web.interceptor.ExceptionInterceptor
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.kit.Ret

/**
 * 微信退款订单相关 API，用于处理状态流转中断的微信退款记录
 */
open class WxRefundController: Controller() {

    /**
     * 根据商户退款订单号查询微信退款订单
     */
    open fun queryWxOrder(@Para("id") id: Int) {
        try {
            val refund = WxRefund.DAO.findById(id)!!
            // Only outRefundNo is supplied; the other identifiers are null.
            val res = WxServices.wxPayService.refundQuery(null,null,refund.outRefundNo,null)
            // Only the first refund record is applied. An empty list throws, which is caught below
            // and reported as a fail result.
            val record = res.refundRecords[0]
            refund.updateOnRefund(record)
            renderJson(Ret.ok().setObj(res))
        } catch (e: Exception) {
            renderJson(Ret.fail().setObj(e.message ?: "未知错误"))
        }

    }

    /**
     * 请求向微信退款
     */
    @Before(ExceptionInterceptor::class)
    open fun requestWxRefund(@Para("id") id: Int) {
        val refund = WxRefund.DAO.findById(id)!!
        // 规则校验：
        val checkRet = refund.checkBeforeWxRefund()
        // A failed check is rendered and the manual state stays as it was.
        if (checkRet.isFail) return renderJson(checkRet)

        refund.manualWxRefundState = WxRefund.ManualWxRefundState.REQUESTED.code
        refund.update()
        renderJson(Ret.ok())
    }

    /**
     * 向微信退款
     */
    @Before(ExceptionInterceptor::class)
    open fun approveWxRefund(@Para("id") id: Int) {
        val refund = WxRefund.DAO.findById(id)!!

        // This guard enforces the order request-then-approve, so a record that was never
        // requested, or is in any other state, is rejected.
        if (refund.manualWxRefundState != WxRefund.ManualWxRefundState.REQUESTED.code)
            return renderJson(Ret.fail().setMsg("只有手动退款状态为待放行的记录，才能执行放行操作"))
        // 执行退款
        WxServices.refund(refund)
        // Ok is rendered once WxServices.refund returns; this method does not set the manual state
        // itself.
        renderJson(Ret.ok())
    }

}
