/*
 * Same check as UnionZhuyuanInterceptor, but the patient comes from getCurrentPatient; a blank
 * zhuyuanNo renders RET_ZYH_MISSED instead of running the action.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.kit.RET_ZYH_MISSED
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation

class ZhuyuanInterceptor : Interceptor {

    override fun intercept(inv: Invocation) {
        val c = inv.controller
        val patient = c.getCurrentPatient()
        if(patient.zhuyuanNo.isBlank()) {
            inv.controller.renderJson(RET_ZYH_MISSED)
        } else {
            inv.invoke()
        }
    }

}
