/*
 * Defines the shared patient model for a WeChat-bound patient, layered on BaseModel, whose
 * subclasses supply the table through the self-typed parameter P. Each property reads and writes
 * one column of the active record. Gender and birthday are derived from the ID card number with
 * Hutool's IdcardUtil. toRecord builds the outward view with the mobile masked. The companion's
 * static helpers take the subclass's Class, resolve its dao through getDao, and run lookups,
 * counts and per-day sign-up statistics against that table and data source.
 */
package cn.sellelia.zhangyi.common.model

import cn.hutool.core.date.DateField
import cn.hutool.core.date.DateUtil
import cn.hutool.core.util.IdcardUtil
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Record
import java.util.Date

/**
 * P is the concrete subclass itself, so the companion finders can return the subclass type without
 * casts.
 */
abstract class UnionPatient<P : UnionPatient<P>> : BaseModel<P> {

    /**
     * findActiveByOpenid passes this name to findFirstByCache as the cache region, so each
     * subclass caches in its own region.
     */
    abstract fun getCacheName(): String

    var id: Int
        get() = getInt("id")
        set(value) {
            set("id", value)
        }
    var patientId: String
        get() = getStr("patientId")
        set(value) {
            set("patientId", value)
        }
    var jzCardNo: String
        get() = getStr("jzCardNo")
        set(value) {
            set("jzCardNo", value)
        }
    var zhuyuanNo: String
        get() = getStr("zhuyuanNo")
        set(value) {
            set("zhuyuanNo", value)
        }
    var zhuyuanNumber: String
        get() = getStr("zhuyuanNumber")
        set(value) {
            // Uses setOrPut rather than set, so a table without this column does not reject the
            // value.
            setOrPut("zhuyuanNumber", value)
        }
    var zhuyuanVisitId: String
        get() = getStr("zhuyuanVisitId") ?: ""
        set(value) {
            setOrPut("zhuyuanVisitId", value)
        }
    var name: String
        get() = getStr("name")
        set(value) {
            set("name", value)
        }
    var mobile: String
        get() = getStr("mobile")
        set(value) {
            set("mobile", value)
        }
    var openid: String
        get() = getStr("openid")
        set(value) {
            set("openid", value)
        }
    var unionid: String
        get() = getStr("unionid") ?: ""
        set(value) {
            set("unionid", value)
        }
    var mpOpenid: String
        get() = getStr("mpOpenid") ?: ""
        set(value) {
            setOrPut("mpOpenid", value)
        }
    var createTime: Date
        get() = get<Date>("createTime")
        set(value) {
            set("createTime", value)
        }

    // 身份证号
    var idCardNo: String
        get() = get<String>("idCardNo")
        set(value) {
            set("idCardNo", value)
        }

    // 人员唯一标识
    var empi: String
        get() = get<String>("empi") ?: ""
        set(value) {
            setOrPut("empi", value)
        }

    var erhcCardNo: String
        get() = get<String>("erhcCardNo") ?: ""
        set(value) {
            setOrPut("erhcCardNo", value)
        }

    // 是否激活
    var active: Boolean
        get() = getBoolean("active")
        set(value) {
            set("active", value)
        }

    /**
     * Unbinds without deleting the row: deactivates and clears both WeChat ids, then saves once.
     */
    open fun remove() { // 解绑
        // The check means an already inactive row does not have the active column set again.
        if (this.active) {
            this.active = false
        }
        this.openid = ""
        this.unionid = ""
        this.update()
    }

    val gender: String
        get() {
            // An invalid ID card number gives an empty gender instead of throwing.
            return if (IdcardUtil.isValidCard(idCardNo)) {
                // Hutool returns 1 for male and 0 for female from the sex digit of the number, and
                // those values map here to the Chinese labels.
                when (IdcardUtil.getGenderByIdCard(idCardNo)) {
                    0 -> "女"
                    1 -> "男"
                    else -> ""
                }
            } else ""
        }

    /**
     * Null whenever the ID card number fails validation.
     */
    val birthday: Date? // 出生日期
        get() {
            if (IdcardUtil.isValidCard(idCardNo)){
                // The birth date is parsed from the date digits of the ID card number.
                return IdcardUtil.getBirthDate(idCardNo)
            }

            return null
        }

    open fun hasErhcCard(): Boolean {
        // isNotBlank treats an empty or whitespace-only erhcCardNo, which the constructors and
        // getter produce, as no card.
        return this.erhcCardNo.isNotBlank()
    }

    open fun isErhcJzCard(): Boolean {
        // A visit card number starting with "erhc" marks the card as an erhc card.
        return this.jzCardNo.startsWith("erhc")
    }

    constructor() : super()

    /**
     * Unset text fields start as empty strings, and a new patient always starts inactive.
     */
    constructor(openid: String, unionid: String, name: String, mobile: String, idCardNo: String) : this() {
        this.openid = openid
        this.unionid = unionid
        this.jzCardNo = ""
        this.patientId = ""
        this.zhuyuanNo = ""
        this.name = name
        this.mobile = mobile
        this.idCardNo = idCardNo
        this.empi = ""
        this.erhcCardNo = ""
        this.createTime = Date()
        this.active = false
    }

    /**
     * Identity and card fields are copied from the MenzhenPatient, while the inpatient fields
     * zhuyuanNo and zhuyuanVisitId start empty.
     */
    constructor(openid: String, unionid: String, menzhenPatient: MenzhenPatient) : this() {
        this.openid = openid
        this.unionid = unionid
        this.jzCardNo = menzhenPatient.jzCardNo
        this.patientId = menzhenPatient.patientId
        this.zhuyuanNo = ""
        this.zhuyuanVisitId = ""
        this.name = menzhenPatient.name
        this.mobile = menzhenPatient.mobile
        // Trimmed, because validation and lookups by ID number compare the exact string.
        this.idCardNo = menzhenPatient.idCardNo.trim()
        this.empi = menzhenPatient.empi
        this.erhcCardNo = menzhenPatient.erhcCardNo
        this.createTime = Date()
        this.active = false
    }

    override fun toRecord(): Record {
        // Starts from BaseModel's record, so only the fields changed below differ from it.
        val record = super.toRecord()

        // 手机号脱敏
        val mobile = if (this.mobile.length == 11) {
            this.mobile.substring(0, 3) + "****" + this.mobile.substring(7)
        } else {
            this.mobile
        }

        // The returned record drops openid, unionid and erhcCardNo and adds derived sex and card
        // flags.
        return record
            .set("mobile", mobile)
            .set("sex", gender)
            .set("hasErhcCard", hasErhcCard())
            .set("isErhcJzCard", isErhcJzCard())
            .remove("erhcCardNo")
            .remove(
                "openid",
                "unionid"
            )
    }

    companion object {

        /**
         * Each exists/find helper below passes a fixed column name and value to BaseModel's shared
         * helpers, with clazz choosing which subclass table is searched.
         */
        fun <P : UnionPatient<P>> existsJzCardNo(clazz: Class<P>, jzCardNo: String): Boolean {
            return exists(clazz, "jzCardNo", jzCardNo)
        }

        fun <P : UnionPatient<P>> existsIdCardNo(clazz: Class<P>, idCardNo: String): Boolean {
            return exists(clazz, "idCardNo", idCardNo)
        }

        fun <P : UnionPatient<P>> existsOpenid(clazz: Class<P>, openid: String): Boolean {
            return exists(clazz, "openid", openid)
        }

        fun <P : UnionPatient<P>> findOneByJzCardNo(clazz: Class<P>, jzCardNo: String): P? {
            return findOne(clazz, "jzCardNo", jzCardNo)
        }

        fun <P : UnionPatient<P>> findOneByIdCardNo(clazz: Class<P>, idCardNo: String): P? {
            return findOne(clazz, "idCardNo", idCardNo)
        }

        fun <P : UnionPatient<P>> findOneByPatientId(clazz: Class<P>, patientId: String): P? {
            return findOne(clazz, "patientId", patientId)
        }

        fun <P : UnionPatient<P>> findListByOpenid(clazz: Class<P>, openid: String): List<P> {
            return findList(clazz, "openid", openid)
        }

        fun <P : UnionPatient<P>> findActiveByOpenid(clazz: Class<P>, openid: String, useCache: Boolean = true): P? {
            val dao = getDao(clazz)
            // The cache key carries the openid, so each openid has its own cached entry; pass
            // useCache=false when the row may have changed since it was cached.
            val sql = "select * from `${dao.getTableName()}` where `openid`=? and active=true limit 1"
            return if (useCache) {
                // For openid "abc" the key is "openid:abc,active:true". A later change to that row
                // is not seen on this path until the cache entry is replaced.
                dao.findFirstByCache(dao.getCacheName(), "openid:$openid,active:true", sql, openid)
            } else {
                dao.findFirst(sql, openid)
            }
        }

        /**
         * Returns one record per calendar day in the range, with zero counts filled in. For
         * example, if the range spans three days and only the middle day has rows, two records
         * with cnt 0 are added for the first and last days.
         */
        fun <P : UnionPatient<P>> statByDay(clazz: Class<P>, startDate: Date, endDate: Date): List<Record> {
            val dao = getDao(clazz)
            // date_format is MySQL syntax. Its '%Y-%m-%d' output has the same form as toDateStr,
            // so the fill-in loop below can match days by plain string comparison.
            val sql = """
                    select date_format(createTime, '%Y-%m-%d') as day, count(*) as cnt
                    from ${dao.getTableName()} WHERE createTime between ? and ? group by day
                """.trimIndent()
            // The between clause includes both bounds.
            val records = Db.use(dao.getDs()).find(sql, startDate, endDate)

            // 补齐没有数据的日期
            val days = records.map { it.getStr("day") }
            // The range steps one day at a time from startDate to endDate. toDateStr drops the
            // time of day, so each step yields one yyyy-MM-dd key.
            val range = DateUtil.range(startDate, endDate, DateField.DAY_OF_MONTH)
            for (dt in range) {
                val day = dt.toDateStr()
                // days is a list, so each check scans every queried day. This is fine for ranges
                // of a few weeks or months.
                if (!days.contains(day)) {
                    // Zero-count records are appended to the list returned by find, so that list
                    // must be mutable.
                    records.add(Record().set("day", day).set("cnt", 0))
                }
            }

            // Sorting the yyyy-MM-dd strings puts the days in date order.
            return records
                .sortedBy { it.getStr("day") }
        }


        /**
         * Counts every row for the openid, active or not.
         */
        fun <P : UnionPatient<P>> countByOpenid(clazz: Class<P>, openid: String): Long {
            val dao = getDao(clazz)
            // Db.use with the dao's data source sends the count to the same database as the
            // model's table, not the default one.
            return Db.use(dao.getDs())
                .queryLong(
                    "select count(*) from ${dao.getTableName()} WHERE openid=?",
                    openid
                )
        }
    }
}
