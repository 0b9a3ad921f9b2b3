/*
 * Date helpers that derive a start and end pair spanning a field offset, and format nullable dates
 * as empty strings.
 */
package cn.sellelia.zhangyi.common.kit

import cn.hutool.core.date.DateField
import cn.hutool.core.date.DateUtil
import java.util.Date

object DateKit {
    /**
     * 根据当前时间，计算距离现在最近一个时间区间
     */
    fun calculateDateRange(
        startDate: Date? = null,
        endDate: Date? = null,
        dateField: DateField = DateField.MONTH,
        offset: Int = 3
    ): Pair<Date, Date> {
        // A zero or negative offset throws IllegalArgumentException.
        require(offset > 0)

        // The end comes from endDate, else startDate plus offset, else tomorrow; with no
        // arguments, MONTH and 3, the range runs from three months before tomorrow to tomorrow.
        val calculatedEndDate = endDate ?: startDate?.let { DateUtil.offset(it, dateField, offset) } ?: DateUtil.tomorrow()
        val calculatedStartDate = startDate ?: DateUtil.offset(calculatedEndDate, dateField, -offset)
        return calculatedStartDate to calculatedEndDate
    }

    /**
     * A null date gives an empty string instead of reaching DateUtil.
     */
    fun formatDate(date: Date?): String = if (date == null) "" else DateUtil.formatDate(date)

    fun formatDateTime(datetime: Date?): String = if (datetime == null) "" else DateUtil.formatDateTime(datetime)
}
