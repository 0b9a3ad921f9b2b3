/*
 * Wraps a servlet request so that top-level fields of a JSON body can be read as ordinary request
 * parameters. The wrapper copies the original parameters, then adds each JSON field on top of
 * them.
 */
package cn.sellelia.zhangyi.common.kit

import com.alibaba.fastjson.JSON
import com.jfinal.kit.HttpKit
import com.jfinal.kit.LogKit
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletRequestWrapper

/**
 * This is an exact string comparison, so a content type with a charset suffix, such as
 * "application/json;charset=UTF-8", does not match.
 */
val HttpServletRequest.isJsonRequest get(): Boolean = "application/json" == contentType


class JsonRequest(request: HttpServletRequest) : HttpServletRequestWrapper(request) {

    val params: MutableMap<String, Array<String>> = mutableMapOf()

    init {
        // The original parameters are copied first, so a JSON field with the same name replaces
        // them.
        params.putAll(request.parameterMap)
        if (request.isJsonRequest) {
            // The raw body is kept as the "rawData" attribute, so later code can still reach the
            // text that was read here.
            val rawData: String = HttpKit.readData(request)
            if (!rawData.isBlank()) {
                request.setAttribute("rawData", rawData)
                try {
                    // A body that is not a JSON object throws an exception. This is logged at
                    // debug level, and only the copied parameters are kept.
                    JSON.parseObject(rawData).forEach { name, value ->
                        addParameter(name, value)
                    }
                } catch (e: Exception) {
                    LogKit.debug(e.message,e)
                }
            }
        }
    }


    override fun getParameterMap(): Map<String, Array<String>> {
        return this.params
    }

    /**
     * Returns null when the name is missing or has no values, and the first value otherwise.
     */
    override fun getParameter(name: String): String? {
        val values = params[name] ?: return null
        if (values.isEmpty()) {
            return null
        }
        return values[0]
    }


    private fun addParameter(name: String, value: Any?) {
        // Strings are stored as they are; any other value goes through toString, so 5 becomes "5"
        // and null becomes "null".
        when (value) {
            is Array<*> -> {
                params[name] = value.map { it.toString() }.toTypedArray()
            }
            is String -> {
                params[name] = arrayOf(value)
            }
            else -> {
                params[name] = arrayOf(value.toString())
            }
        }
    }

}
