/*
 * Loads the active patient for the session's openid, through WxPatient or AliPatient depending on
 * the session type, and checks it before the action runs. DontRequireJzCardNo on the method allows
 * a blank jzCardNo, and RequireZhuyuanNo demands a zhuyuanNo. On success the patient is stored as
 * CURRENT_PATIENT for the getCurrent* helpers. Otherwise a RET_* failure is rendered and the
 * action is skipped.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.kit.RET_JZKH_MISSED
import cn.sellelia.zhangyi.common.kit.RET_PATIENT_MISSED
import cn.sellelia.zhangyi.common.kit.RET_ZYH_MISSED
import cn.sellelia.zhangyi.common.model.AliPatient
import cn.sellelia.zhangyi.common.model.UnionPatient
import cn.sellelia.zhangyi.common.model.WxPatient
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation

class UnionPatientInterceptor : Interceptor {
    override fun intercept(inv: Invocation) {
        val ctrl = inv.controller
        val openid = ctrl.currentOpenid

        val currentPatient = when {
            ctrl.isWxSession -> {
                UnionPatient.findActiveByOpenid(WxPatient::class.java, openid)
            }
            ctrl.isAliSession -> {
                UnionPatient.findActiveByOpenid(AliPatient::class.java, openid)
            }
            else -> {
                // Sessions that are neither Wx nor Ali end in an exception rather than a rendered
                // response.
                throw IllegalStateException("不支持的会话类型")
            }
        }

        if (currentPatient != null) {
            // 获取方法上的注解
            var allowEmptyJzCardNo = false
            var requiredZhuyuanNo = false
            with(inv.method) {
                // Only annotations declared on the action method itself are read, not those on its
                // controller class.
                declaredAnnotations.forEach {
                    if (it is DontRequireJzCardNo) {
                        allowEmptyJzCardNo = true
                    }
                    if (it is RequireZhuyuanNo) {
                        requiredZhuyuanNo = true
                    }
                }
            }

            // The jzCardNo check comes first, so a patient missing both values gets
            // RET_JZKH_MISSED.
            if (!allowEmptyJzCardNo && currentPatient.jzCardNo.isBlank()) {
                ctrl.renderJson(RET_JZKH_MISSED)
                return
            }
            if (requiredZhuyuanNo && currentPatient.zhuyuanNo.isBlank()) {
                ctrl.renderJson(RET_ZYH_MISSED)
                return
            }
            ctrl.setAttr("CURRENT_PATIENT", currentPatient)
            inv.invoke()
        } else {
            ctrl.renderJson(RET_PATIENT_MISSED)
        }
    }
}
