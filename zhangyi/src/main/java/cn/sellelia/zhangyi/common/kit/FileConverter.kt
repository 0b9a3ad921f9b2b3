/*
 * Starts wkhtmltopdf quietly; true only means a process was launched, not that it finished.
 */
package cn.sellelia.zhangyi.common.kit

import cn.hutool.core.util.RuntimeUtil

object FileConverter {
    fun wkhtmltopdf(htmlFilePath: String, pdfFilePath: String): Boolean = RuntimeUtil.exec("wkhtmltopdf", "-q", htmlFilePath, pdfFilePath) != null
}
