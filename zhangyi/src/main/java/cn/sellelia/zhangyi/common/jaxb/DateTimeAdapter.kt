/*
 * JAXB adapter that writes a Date as date-and-time text and reads it back through DateUtil.parse.
 */
package cn.sellelia.zhangyi.common.jaxb

import cn.hutool.core.date.DateUtil
import java.util.Date
import javax.xml.bind.annotation.adapters.XmlAdapter

class DateTimeAdapter : XmlAdapter<String, Date>() {
    override fun marshal(v: Date?): String? = DateUtil.formatDateTime(v)

    override fun unmarshal(v: String?): Date? = DateUtil.parse(v)
}
