/*
 * Runs the action and turns any Exception it throws into a logged, failed Ret rendered as JSON.
 * ActionException messages carry the class name and error code; other exceptions are reported as a
 * one-line stack trace of at most 200 characters.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.hutool.core.exceptions.ExceptionUtil
import cn.hutool.log.Log
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation
import com.jfinal.core.ActionException
import com.jfinal.kit.Ret

class ExceptionInterceptor : Interceptor {

    companion object {
        val log: Log = Log.get()
    }

    override fun intercept(inv: Invocation) {
        try {
            inv.invoke()
        } catch (e: Exception) {
            if (e is ActionException) {
                // For example, an ActionException with code 404 gives
                // "com.jfinal.core.ActionException - 404:" followed by its message.
                val msg = e::class.java.name + " - " + e.errorCode + ":" + e.message
                log.error(e, msg)
                inv.controller.renderJson(Ret.fail().setMsg(msg))
            } else {
                log.error(e, e.message)
                inv.controller.renderJson(Ret.fail().setMsg(ExceptionUtil.stacktraceToOneLineString(e, 200)))
            }
        }
    }
}
