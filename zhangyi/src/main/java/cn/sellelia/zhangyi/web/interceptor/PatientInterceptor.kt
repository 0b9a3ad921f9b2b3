/*
 * Looks up the active patient for the controller's wxSession; if one is found, it is stored as
 * CURRENT_PATIENT and the action runs, otherwise JSON is rendered and the action is skipped.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.kit.RET_PATIENT_MISSED
import cn.sellelia.zhangyi.common.model.Patient
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation

class PatientInterceptor : Interceptor {
    override fun intercept(inv: Invocation) {
        val ctrl = inv.controller
        val wxSession = ctrl.wxSession

        // Only a null result blocks the action, and the client is then told hasCard is "0".
        val currentPatient = Patient.findActiveBySession(wxSession)
        if (currentPatient != null) {
            // Stored before invoke so getCurrentPatient works inside the action and any later
            // interceptor.
            ctrl.setAttr("CURRENT_PATIENT", currentPatient)

            inv.invoke()
        } else {
            ctrl.renderJson(RET_PATIENT_MISSED.set("hasCard", "0"))
        }
    }
}
