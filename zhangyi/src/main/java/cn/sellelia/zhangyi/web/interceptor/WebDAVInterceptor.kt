package cn.sellelia.zhangyi.web.interceptor

import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation

class WebDAVInterceptor : Interceptor {

    override fun intercept(inv: Invocation) {
        val method = inv.controller.request.method
        // Only GET and POST pass; every other HTTP method gets 405
        val list = arrayListOf("GET", "POST")
        // The check ignores case, so "get" passes while HEAD and OPTIONS are rejected.
        if (list.contains(method.toUpperCase())) {
            inv.invoke()
        } else {
            inv.controller.renderError(405)
        }
    }
}
