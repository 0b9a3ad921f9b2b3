/*
 * Gives controllers the union patient that UnionPatientInterceptor stores under the
 * CURRENT_PATIENT request attribute.
 */
@file:JvmName("UnionPatientInterceptorKt")

package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.model.UnionPatient
import com.jfinal.core.Controller

/**
 * 获取登录用户的相关信息
 */
fun Controller.getCurrentUnionPatient(): UnionPatient<*> {
    return getAttr<UnionPatient<*>>("CURRENT_PATIENT")
}
