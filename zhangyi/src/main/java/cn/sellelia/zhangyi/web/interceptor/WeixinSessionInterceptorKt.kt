/*
 * Controller extensions reading back the attributes WeixinSessionInterceptor sets; only unionid
 * has a fallback, an empty string when absent.
 */
@file:JvmName("WeixinSessionInterceptorKt")

package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.model.WxSession
import com.jfinal.core.Controller

val Controller.wxSession: WxSession
    get() {
        return getAttr<WxSession>("wx_session")
    }

val Controller.openid: String
    get() {
        return getAttr<String>("openid")
    }

val Controller.unionid: String
    get() {
        return getAttr<String>("unionid") ?: ""
    }
