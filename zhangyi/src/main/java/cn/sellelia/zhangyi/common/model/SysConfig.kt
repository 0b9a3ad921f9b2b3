/*
 * Maps rows of the sys_config table in the "main" datasource to a model and keeps an in-memory
 * key/value snapshot of all rows. Typed accessors parse that snapshot's strings and fall back to
 * defaults when a key is absent. load() must run before any accessor reflects the table; update()
 * writes one row and then reloads. validateTijianYuyueTime combines several of these settings to
 * check a requested checkup date and time slot.
 */
package cn.sellelia.zhangyi.common.model

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.hutool.core.date.DateUtil
import cn.hutool.core.date.Week
import com.jfinal.kit.Ret
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.ehcache.CacheKit
import java.util.Date

class SysConfig : Model<SysConfig>() {
    var id: String
        get() = getStr("id")
        set(value) {
            set("id", value)
        }
    var key: String
        get() = getStr("key")
        set(value) {
            set("key", value)
        }
    var value: String
        get() = getStr("value")
        set(value) {
            set("value", value)
        }
    var remark: String
        get() = getStr("remark")
        set(value) {
            set("remark", value)
        }

    companion object {
        const val TABLE = "sys_config"
        val DAO = SysConfig().use("main")
        /**
         * Volatile so a map swapped in by load on one thread is seen by readers on others; until
         * load runs it is empty, so every accessor returns its default or null.
         */
        @Volatile
        private var SYS_CONFIG_MAP = mapOf<String, String>()

        /**
         * Reads every row; if two rows share a key, associate keeps the later one. The three named
         * cache regions are cleared only after the new map is in place.
         */
        fun load() {
            val configs = DAO.findAll()
            // The new map is swapped in whole, so readers never see a cleared or half-filled one.
            SYS_CONFIG_MAP = configs.associate { it.key to it.value }
            CacheKit.removeAll("CACHE_OPEN_PAIBAN_SUBJECT")
            CacheKit.removeAll("CACHE_OPEN_PAIBAN_SUBJECT_INDEXED")
            CacheKit.removeAll("CACHE_OPEN_PAGE_HOSPITAL")
        }

        /**
         * toBoolean yields true only for "true" in any letter case, so any other stored text, such
         * as "1" or "yes", reads as false.
         */
        val isWxPayEnabled get() = (SYS_CONFIG_MAP["WxPayEnabled"] ?: "true").toBoolean()

        val isAlipayEnabled get() = (SYS_CONFIG_MAP["AlipayEnabled"] ?: "true").toBoolean()

        val isMultipleRefundEnabled get() = (SYS_CONFIG_MAP["MultipleRefundEnabled"] ?: "false").toBoolean()

        /**
         * Numeric settings use toInt, which throws NumberFormatException on a stored value that is
         * not a plain integer; a missing row gives 30 here.
         */
        val refundDays get() = (SYS_CONFIG_MAP["RefundDays"] ?: "30").toInt()

        val reportEnabled get() = (SYS_CONFIG_MAP["ReportEnabled"] ?: "true").toBoolean()

        val maxMedicalRecordCopies get() = (SYS_CONFIG_MAP["MaxMedicalRecordCopies"] ?: "5").toInt()

        val maxPatientsPerClient get() = (SYS_CONFIG_MAP["MaxPatientsPerClient"] ?: "5").toInt()

        val availableDays get() = (SYS_CONFIG_MAP["AvailableDays"] ?: "7").toInt()

        /**
         * 医院介绍文章ID
         */
        val yiYuanJieShaoArticleId get() = (SYS_CONFIG_MAP["YiYuanJieShaoArticleId"] ?: "0").toInt()

        /**
         * 就医指南分类ID
         */
        val jiuYiZhiNanCategoryId get() = (SYS_CONFIG_MAP["JiuYiZhiNanCategoryId"] ?: "0").toInt()

        /**
         * 健康处方文章ID
         */
        fun jiankangchufangId() = (SYS_CONFIG_MAP["jiankangchufang"] ?: "0").toInt()

        /**
         * 科室排班中排除的科室
         */
        val excludedPaibanKeshi
            get() = (SYS_CONFIG_MAP["ExcludedPaibanKeshi"] ?: "无").trim().let {
                // A blank value or "无" gives an empty list; otherwise whitespace, ASCII commas and
                // full-width commas all split, so "A, B，C" becomes [A, B, C].
                if (it.isBlank() || it == "无") emptyList()
                else it.split("[\\s,，]+".toRegex())
            }

        /**
         * 预约挂号开关
         */
        val isYuyueEnabled get() = SYS_CONFIG_MAP["YuyueEnabled"]?.toBoolean() ?: true

        val availableTijianDays get() = (SYS_CONFIG_MAP["AvailableTijianDays"] ?: "7").toInt()

        /**
         * 体检最晚预约日期
         */
        val maxAvailableTijianDate: Date get() = DateUtil.offsetDay(DateUtil.endOfDay(Date()), availableTijianDays)

        /**
         * 体检预约时段
         */
        val availableTijianTimeRanges get() = (SYS_CONFIG_MAP["AvailableTijianTimeRanges"] ?: "").split("\r\n").map { it.trim() }.filter { it.isNotBlank() }

        /**
         * Entries are split on CRLF only: "a\nb" stays one entry, while "a\r\n\r\nb" gives [a, b]
         * because blank lines are dropped. A missing key gives an empty list.
         */
        val disabledTijianDays get() = (SYS_CONFIG_MAP["DisabledTijianDays"] ?: "").split("\r\n").map { it.trim() }.filter { it.isNotBlank() }

        val chargeItemTypesOfMedicine get() = (SYS_CONFIG_MAP["ChargeItemTypesOfMedicine"] ?: "").split("\r\n").map { it.trim() }.filter { it.isNotBlank() }

        /**
         * 白名单
         */
        val whiteIPList get() = (SYS_CONFIG_MAP["WhiteIPList"] ?: "").split("\r\n").map { it.trim() }.filter { it.isNotBlank() }

        val weekendTijianEnabled get() = (SYS_CONFIG_MAP["WeekendTijianEnabled"] ?: "true").toBoolean()

        /**
         * Unlike most accessors this has no default and returns null when the key is absent.
         */
        fun getMaxTijianPerDay() = SYS_CONFIG_MAP["MaxTijianPerDay"]?.toInt()

        fun getOrDefault(key: String, defaultValue: String) = SYS_CONFIG_MAP[key] ?: defaultValue

        /**
         * Checks run in a fixed order and the first failing one decides the message. For example,
         * if today is 2 Jan and availableTijianDays is 7, the latest date is the end of 9 Jan, so
         * 10 Jan fails.
         */
        fun validateTijianYuyueTime(yuyueDate: Date, yuyueTime: String): Ret {
            // 明天以后
            val minAvailableTime = DateUtil.beginOfDay(DateUtil.tomorrow())
            if (yuyueDate.before(minAvailableTime))
                return Ret.fail().setMsg("计划体检日期不应早于明天")

            val maxAvailableTijianDate = maxAvailableTijianDate
            if (yuyueDate.after(maxAvailableTijianDate))
                return Ret.fail().setMsg("计划体检日期不应晚于${DateUtil.formatDate(maxAvailableTijianDate)}")
            if (!weekendTijianEnabled) {
                val week = DateUtil.dayOfWeekEnum(yuyueDate)
                if (week == Week.SATURDAY || week == Week.SUNDAY) {
                    return Ret.fail().setMsg("【周末】不能体检")
                }
            }
            // Disabled days must be stored in the same yyyy-MM-dd form, because they are matched
            // as exact text.
            val yuyueDateString = DateUtil.formatDate(yuyueDate)
            if (disabledTijianDays.any { it == yuyueDateString })
                return Ret.fail().setMsg("【$yuyueDateString】不能体检")
            // The time must equal a trimmed slot entry exactly; an empty slot list rejects every
            // time.
            if (availableTijianTimeRanges.none { it == yuyueTime })
                return Ret.fail().setMsg("计划体检时间错误")
            return Ret.ok()
        }

        /**
         * Only updates an existing row. If the key has no row, nothing is inserted, yet the full
         * reload still runs.
         */
        fun update(key: String, value: String) {
            Db.use("main").update("update `sys_config` set `value`=? where `key`=?", value, key)
            load()
        }

        fun updateWxPayEnabled(enabled: Boolean) {
            update("WxPayEnabled", enabled.toString())
        }

        fun getMaxOnlineYuyue() = SYS_CONFIG_MAP["MaxOnlineYuyue"]?.toInt() ?: 300

        fun getMaxOnlineYuyueDays() = SYS_CONFIG_MAP["MaxOnlineYuyueDays"]?.toInt() ?: 5

        /**
         * Returns the raw string, or null when the key is absent.
         */
        fun getLeaveHospitalKeshi() = SYS_CONFIG_MAP["LeaveHospitalKeshi"]
        fun qrcodePay() = SYS_CONFIG_MAP["qrcodePay"]?.toBoolean() ?: false

        val isWxZYPayEnabled get() = (SYS_CONFIG_MAP["WxZYPayEnabled"] ?: "true").toBoolean()

        /**
         * 从体检计划中排除的病区
         */
        fun tijianExcludeGroup() = SYS_CONFIG_MAP["tijianExcludeGroup"]
        fun maxTijianGroup() = SYS_CONFIG_MAP["maxTijianGroup"]?.toInt()
        /**
         * Uses the same CRLF splitting as the other list settings, giving an empty list when the
         * key is missing.
         */
        fun bingshiGroup() = (SYS_CONFIG_MAP["bingshiGroup"] ?: "").split("\r\n").map { it.trim() }.filter { it.isNotBlank() }
    }
}
