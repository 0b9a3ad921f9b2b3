/*
 * Guards controller actions by looking up a session from the Authorization header via
 * UnionSession.findOneBySid, then checking the action's ShouldBeFromWx or ShouldBeFromAli
 * annotations against the session type. On success it stores openid, unionid and session_type as
 * request attributes, which the Controller extension properties read back, and only then proceeds.
 * Every failure renders a JSON failure and skips the action.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.model.UnionSession
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation
import com.jfinal.kit.Ret

class UnionSessionInterceptor : Interceptor {
    override fun intercept(inv: Invocation) {
        val c = inv.controller
        val sid = c.getHeader("Authorization")
        if (null != sid) {
            val session = UnionSession.findOneBySid(sid)
            if (null != session) {
                var shouldBeFromWx = false
                var shouldBeFromAli = false
                // Only annotations declared directly on the action method are scanned, so
                // annotating the controller class has no effect here.
                for (a in inv.method.declaredAnnotations) {
                    when (a) {
                        is ShouldBeFromWx -> shouldBeFromWx = true
                        is ShouldBeFromAli -> shouldBeFromAli = true
                    }
                }
                if (shouldBeFromWx && session.type != UnionSession.SessionType.WX) {
                    c.renderJson(Ret.fail().setMsg("请从微信打开"))
                } else if (shouldBeFromAli && session.type != UnionSession.SessionType.ALI) {
                    c.renderJson(Ret.fail().setMsg("请从支付宝打开"))
                } else {
                    c.setAttr("openid", session.openid)
                    c.setAttr("unionid", session.unionid)
                    c.setAttr("session_type", session.type)
                    inv.invoke()
                }
            } else {
                c.renderJson(Ret.fail().setMsg("会话过期，请重新登录"))
            }
        } else {
            c.renderJson(Ret.fail().setMsg("会话无效，请重新登录"))
        }
    }
}
