/*
 * JAXB adapter that writes a Date as date-only text and reads strings back through DateUtil.parse.
 */
package cn.sellelia.zhangyi.common.jaxb

import cn.hutool.core.date.DateUtil
import java.util.Date
import javax.xml.bind.annotation.adapters.XmlAdapter

class DateAdapter : XmlAdapter<String, Date>() {
    override fun marshal(v: Date?): String? = DateUtil.formatDate(v)

    override fun unmarshal(v: String?): Date? = DateUtil.parse(v)
}
