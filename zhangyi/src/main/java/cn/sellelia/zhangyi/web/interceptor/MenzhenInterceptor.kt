/*
 * Runs the action only when the patient under CURRENT_PATIENT, which must already be set, has a
 * non-blank jzCardNo; otherwise it renders RET_JZKH_MISSED.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.kit.RET_JZKH_MISSED
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation

class MenzhenInterceptor : Interceptor {
    override fun intercept(inv: Invocation) {
        val patient = inv.controller.getCurrentPatient()
        if (patient.jzCardNo.isBlank()) {
            inv.controller.renderJson(RET_JZKH_MISSED)
        } else {
            inv.invoke()
        }
    }
}
