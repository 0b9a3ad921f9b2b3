/*
 * Gives controllers, as an extension, the Patient held in the CURRENT_PATIENT request attribute.
 */
@file:JvmName("PatientInterceptorKt")

package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.model.Patient
import com.jfinal.core.Controller

/**
 * 获取登录用户的相关信息
 */
fun Controller.getCurrentPatient(): Patient {
    return getAttr<Patient>("CURRENT_PATIENT")
}
