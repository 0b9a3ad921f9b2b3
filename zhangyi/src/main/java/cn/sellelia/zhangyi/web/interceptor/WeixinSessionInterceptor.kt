/*
 * Checks the Authorization header against WxSession.findOneBySid and, when a session is found,
 * stores its openid, unionid and the session itself as request attributes before proceeding. A
 * missing header and an unknown sid each get their own JSON failure, and the action is skipped.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.model.WxSession
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation
import com.jfinal.kit.Ret

class WeixinSessionInterceptor : Interceptor {
    override fun intercept(inv: Invocation) {
        val c = inv.controller
        val sid = c.getHeader("Authorization")
        if (null != sid) {
            val session = WxSession.findOneBySid(sid)
            if (null != session) {
                c.setAttr("openid", session.openid)
                c.setAttr("unionid", session.unionid)
                c.setAttr("wx_session", session)
                inv.invoke()
            } else {
                c.renderJson(Ret.fail().setMsg("会话过期，请重新登录"))
            }
        } else {
            c.renderJson(Ret.fail().setMsg("会话无效，请重新登录"))
        }
    }

}
