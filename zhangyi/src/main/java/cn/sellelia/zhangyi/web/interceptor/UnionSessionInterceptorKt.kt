/*
 * Read-only Controller extensions over the attributes UnionSessionInterceptor sets, so they only
 * hold values in actions that interceptor ran for.
 */
@file:JvmName("UnionSessionInterceptorKt")

package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.model.UnionSession
import com.jfinal.core.Controller

val Controller.currentOpenid: String
    get() {
        return getAttr<String>("openid")
    }

val Controller.currentUnionid: String
    get() {
        // Unlike openid and session type, a missing unionid falls back to an empty string.
        return getAttr<String>("unionid") ?: ""
    }

val Controller.sessionType:UnionSession.SessionType
    get() {
        return getAttr<UnionSession.SessionType>("session_type")
    }

val Controller.isWxSession: Boolean
    get() {
        return sessionType == UnionSession.SessionType.WX
    }

val Controller.isAliSession: Boolean
    get() {
        return sessionType == UnionSession.SessionType.ALI
    }
