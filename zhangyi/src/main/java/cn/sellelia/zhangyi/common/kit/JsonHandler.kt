/*
 * JFinal handler that wraps requests whose content type is JSON in JsonRequest, then always passes
 * them on to the next handler.
 */
package cn.sellelia.zhangyi.common.kit

import com.jfinal.handler.Handler
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class JsonHandler : Handler() {
    override fun handle(
        target: String,
        request: HttpServletRequest,
        response: HttpServletResponse,
        isHandled: BooleanArray
    ) {
        var req = request
        if (request.isJsonRequest) {
            req = JsonRequest(request)
        }
        next.handle(target, req, response, isHandled)
    }
}
