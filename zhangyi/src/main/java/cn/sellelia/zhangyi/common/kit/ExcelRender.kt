/*
 * JFinal Render that writes a list of rows to an xlsx workbook with hutool's ExcelWriter. Headers
 * are renamed through the alias map, the columns are widened, and the file is streamed to the
 * response as a download.
 */
package cn.sellelia.zhangyi.common.kit

import cn.hutool.poi.excel.ExcelUtil
import com.jfinal.render.Render
import com.jfinal.render.RenderException
import java.io.IOException
import jodd.servlet.ServletUtil

class ExcelRender(private val headerAlias: Map<String, String>, val data: List<Any>, val fileName: String) : Render() {

    override fun render() {
        val writer = ExcelUtil.getWriter(true)
        headerAlias.forEach {
            writer.addHeaderAlias(it.key, it.value)
        }
        writer.write(data)
        writer.sheet.run {
            // Only the first headerAlias.size columns are resized: each is auto-fitted and then
            // scaled by 1.7, so a width of 2000 becomes 3400.
            for (col in 0 until headerAlias.entries.size) {
                autoSizeColumn(col)
                setColumnWidth(col, getColumnWidth(col) * 17 / 10)
            }
        }

        try {
            ServletUtil.prepareResponse(response, fileName, null, -1)
            writer.flush(response.outputStream)
        } catch (e: IOException) {
            // IOException is rethrown as JFinal's RenderException.
            throw RenderException(e)
        } finally {
            // close runs even when flushing fails, so the writer is always released.
            writer.close()
        }
    }
}
