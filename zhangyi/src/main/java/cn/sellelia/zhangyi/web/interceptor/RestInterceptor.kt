/*
 * Turns an action's return value into a JSON Ret and maps failures to failed Ret responses. A Ret
 * is rendered as is, and a String becomes a failure message. Page, List and other objects are
 * wrapped as ok under page, list or obj. With null or Unit nothing is rendered, and if no render
 * exists afterwards a fixed empty-result failure is sent. A 405 ActionException reports the
 * request's HTTP method; other exceptions are logged and answered with a one-line stack trace or a
 * duplicate-operation message.
 */
package cn.sellelia.zhangyi.web.interceptor

import cn.hutool.core.exceptions.ExceptionUtil
import cn.hutool.log.Log
import cn.hutool.log.LogFactory
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation
import com.jfinal.core.ActionException
import com.jfinal.kit.Ret
import com.jfinal.plugin.activerecord.Page

class RestInterceptor : Interceptor {

    private val log: Log = LogFactory.get()

    /**
     * 统一对所有返回结果做解析，返回合理的[Ret]对象。并且拦截500异常，直接输出到页面。
     */
    override fun intercept(inv: Invocation) {
        val ctrl = inv.controller


        try {
            inv.invoke()

            // 检查返回值是否有render
            val returnVal = inv.getReturnValue<Any?>()
            when (returnVal) {
                is Ret -> ctrl.renderJson(returnVal)
                is String -> ctrl.renderJson(Ret.fail("msg", returnVal))
                is Page<*> -> ctrl.renderJson(Ret.ok("page", returnVal))
                is List<*> -> ctrl.renderJson(Ret.ok("list", returnVal))
                null, Unit -> Unit
                else -> ctrl.renderJson(Ret.ok("obj", returnVal))
            }
            // This also replaces the null/Unit case when the action did not render anything
            // itself.
            if (ctrl.render == null) {
                ctrl.renderJson(Ret.fail("msg", "查询结果为空。"))
            }
        } catch (e: ActionException) {
            // Only a rejected HTTP method (405) is reported here; other error codes go on to their
            // own error render.
            if (e.errorCode != 405) throw e
            val curMethod = ctrl.request.method
            ctrl.renderJson(Ret.fail("msg", "错误的HTTP请求方式，当前为${curMethod}"))
        } catch (e: Exception) {
            log.error(ExceptionUtil.stacktraceToOneLineString(e))

            val constraintViolation = "com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException"

            // Only a message that starts with that class name counts; a null message is treated as
            // empty.
            if ((e.message ?: "").startsWith(constraintViolation)) {
                ctrl.renderJson(Ret.fail("msg", "不允许重复操作"))
            } else {
                ctrl.renderJson(Ret.fail("msg", ExceptionUtil.stacktraceToOneLineString(e)))
            }
        }
    }
}
