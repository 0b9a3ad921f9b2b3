/*
 * Controller extension that renders the given rows as an Excel download through ExcelRender.
 */
@file:JvmName("ExcelRenderKt")

package cn.sellelia.zhangyi.common.kit

import com.jfinal.core.Controller

fun Controller.renderExcelWriter(headerAlias: Map<String, String>, data: List<Any>, fileName: String) {
    render(ExcelRender(headerAlias, data, fileName))
}
