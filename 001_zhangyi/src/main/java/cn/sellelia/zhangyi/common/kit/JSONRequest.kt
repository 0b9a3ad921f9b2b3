package cn.sellelia.zhangyi.common.kit

import javax.servlet.http.HttpServletRequest

/**
 * Exact match only, so a type carrying a charset suffix is not treated as JSON.
 */
val HttpServletRequest.isJsonRequest get(): Boolean = "application/json" == contentType
