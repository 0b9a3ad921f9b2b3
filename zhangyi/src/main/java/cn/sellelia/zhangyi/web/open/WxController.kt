/*
 * Turns a mini-program login code into a session id, using the WeChat code-to-session call. The
 * session is stored in one of two ways, and the id comes back to the client. The two render
 * helpers write payment-notify text replies, and subclasses can override them because they are
 * open. Login needs the WeChat service field, which is set up when the controller is built.
 */
package cn.sellelia.zhangyi.web.open

import cn.binarywang.wx.miniapp.api.WxMaUserService
import cn.binarywang.wx.miniapp.bean.WxMaJscode2SessionResult
import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.model.UnionSession
import cn.sellelia.zhangyi.common.model.WxSession
import cn.sellelia.zhangyi.common.weixin.WxServices
import cn.hutool.core.util.IdUtil
import com.github.binarywang.wxpay.bean.notify.WxPayNotifyResponse
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.POST
import com.jfinal.kit.Ret
import com.jfinal.plugin.activerecord.TableMapping
import me.chanjar.weixin.common.error.WxErrorException

open class WxController : Controller() {

    /**
     * The service is read from the shared WxServices holder once per controller instance.
     */
    private val wxMaUserService: WxMaUserService = WxServices.wxMaService.userService

    open fun renderSuccess() {
        renderText(WxPayNotifyResponse.success("SUCCESS"))
    }

    open fun renderFail(msg: String) {
        renderText(WxPayNotifyResponse.fail(msg))
    }

    @Before(POST::class)
    open fun login(@Para("code") code: String) {
        val code2sessionResult: WxMaJscode2SessionResult
        try {
            // If WeChat rejects the code, its error message is returned and no session is stored.
            code2sessionResult = wxMaUserService.getSessionInfo(code)
        } catch (e: WxErrorException) {
            renderJson(Ret.fail().setMsg(e.error.errorMsg))
            return
        }
        val sid: String
        // The storage is chosen by whether ActiveRecord has a table mapped for UnionSession; a
        // missing unionid is stored as an empty string in either case.
        if (TableMapping.me().getTable(UnionSession::class.java) != null) {
            val session = UnionSession.createNewSession(UnionSession.SessionType.WX,
                    code2sessionResult.openid, code2sessionResult.unionid ?: "")
            if (session == null) {
                renderJson(Ret.fail().setMsg("创建会话失败"))
                return
            }
            sid = session.sid
        } else {
            // Without a mapped union session table, fall back to a plain WeChat session
            sid = "${UnionSession.SessionType.WX.name}:${IdUtil.simpleUUID()}"
            if (!WxSession.createNewSession(sid, code2sessionResult.openid, code2sessionResult.unionid
                            ?: "", code2sessionResult.sessionKey)) {
                renderJson(Ret.fail().setMsg("创建会话失败"))
                return
            }
        }
        // The same sid is sent both as a response header and in the JSON body.
        response.setHeader("Authorization", sid)
        renderJson(Ret.ok().setObj(mapOf("Authorization" to sid)))
    }
}
