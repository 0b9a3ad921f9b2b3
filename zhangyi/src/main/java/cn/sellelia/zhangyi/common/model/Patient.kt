/*
 * Maps the `patient` table on the `main` datasource through JFinal ActiveRecord, with the
 * companion object holding every query. Lookups that take a WeChat session pick a single column in
 * a fixed order: unionid first, then the mini-program openid, then the official-account mpOpenid.
 * Active-patient lookups can be cached in `CACHE_PATIENT` under keys shaped
 * `column:value,active:true`, and `removeCache` rebuilds exactly those keys. `update`, `delete`
 * and `remove` clear them so that cached reads do not keep serving old rows. `toRecord` builds the
 * outward view, masking the mobile number and dropping the WeChat identifiers.
 */
package cn.sellelia.zhangyi.common.model

import cn.hutool.core.date.DateField
import cn.hutool.core.date.DateUtil
import cn.hutool.core.util.IdcardUtil
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import com.jfinal.plugin.activerecord.Record
import com.jfinal.plugin.ehcache.CacheKit
import java.util.Date

/**
 * 就诊的病人
 */
class Patient : Model<Patient> {

    companion object {

        //表名
        const val TABLE = "patient"

        //DAO 对象
        val DAO: Patient = Patient().use("main").dao()

        fun paginate(pageNumber: Int, pageSize: Int): Page<Patient> {

            // There is no ORDER BY clause, so rows on each page come in whatever order the
            // database returns them.
            return DAO.paginate(pageNumber, pageSize, "select *", "from `${Patient.TABLE}`")
        }

        fun findOne(attrName: String, attrValue: Any): Patient? {
            // Only attrValue is bound as a parameter, while attrName is pasted into the SQL text
            // as a column name, so the callers in this file pass fixed column names.
            return DAO.findFirst("select * from `${Patient.TABLE}` WHERE `$attrName`=? limit 1", attrValue)
        }

        fun findList(attrName: String, attrValue: Any): List<Patient> {
            return DAO.find("select * from `${Patient.TABLE}` WHERE `$attrName`=?", attrValue)
        }

        fun exists(attrName: String, attrValue: Any): Boolean {
            // This loads a whole row through findOne instead of counting, and any match at all
            // counts as existing.
            return findOne(attrName, attrValue) != null
        }

        fun existsJzCardNo(jzCardNo: String): Boolean = exists("jzCardNo", jzCardNo)

        fun existsOpenid(openid: String): Boolean = exists("openid", openid)

        fun findByOpenid(openid: String): List<Patient> = findList("openid", openid)

        fun existsIdCardNo(idCardNo: String): Boolean = exists("idCardNo", idCardNo)

        fun findOneByPatientId(patientId: String): Patient? = findOne("patientId", patientId)

        fun findOneByJzCardNo(jzCardNo: String) = findOne("jzCardNo", jzCardNo)

        fun findOneByIdCardNo(idCardNo: String) = findOne("idCardNo", idCardNo)

        fun countByOpenid(openid: String): Long {
            // This goes through Db rather than the DAO, so it returns a bare count with no Patient
            // objects and no cache.
            return Db.use("main").queryLong("select count(*) from ${Patient.TABLE} WHERE openid=?", openid)
        }

        /**
         * Unlike findOneBySession, there is no empty case here, because a session that is neither
         * unionid nor mini-program falls through to the mpOpenid count.
         */
        fun countByWxSession(wxSession: WxSession): Long {
            return if (wxSession.isUnionid()) {
                Db.use("main").queryLong("select count(*) from ${Patient.TABLE} WHERE unionid=?", wxSession.unionid)
            } else if (wxSession.isMa()) {
                Db.use("main").queryLong("select count(*) from ${Patient.TABLE} WHERE openid=?", wxSession.openid)
            } else {
                Db.use("main").queryLong("select count(*) from ${Patient.TABLE} WHERE mpOpenid=?", wxSession.mpOpenid)
            }
        }

        fun findOneBySession(wxSession: WxSession): Patient? {
            // A session that matches none of the three kinds returns null before any SQL runs.
            val pair: Pair<String, Any?> = when {
                wxSession.isUnionid() -> "unionid" to wxSession.unionid
                wxSession.isMa() -> "openid" to wxSession.openid
                wxSession.isMp() -> "mpOpenid" to wxSession.mpOpenid
                else -> return null
            }

            val sql = "select * from `${Patient.TABLE}` WHERE `${pair.first}`=? limit 1"
            return DAO.findFirst(sql, pair.second)
        }

        /**
         * With the cache on, a unionid of u1 reads key `unionid:u1,active:true`. That entry is
         * served until removeCache drops it, even if the row changes in the database.
         */
        fun findActiveBySession(wxSession: WxSession, useCache: Boolean = true): Patient? {
            val pair: Pair<String, Any?> = when {
                wxSession.isUnionid() -> "unionid" to wxSession.unionid
                wxSession.isMa() -> "openid" to wxSession.openid
                wxSession.isMp() -> "mpOpenid" to wxSession.mpOpenid
                else -> return null
            }

            val sql = "select * from `${Patient.TABLE}` WHERE `${pair.first}`=? and active=true limit 1"
            return if (useCache) {
                // The key is built from the chosen column and value, so it must stay in the same
                // format that removeCache builds.
                DAO.findFirstByCache("CACHE_PATIENT", "${pair.first}:${pair.second},active:true", sql, pair.second)
            } else {
                DAO.findFirst(sql, pair.second)
            }
        }

        fun findActiveByOpenid(openid: String, useCache: Boolean = true): Patient? {
            return if (useCache) {
                // This uses the same key as the openid branch of findActiveBySession, so either
                // method can fill the entry the other reads.
                DAO.findFirstByCache(
                    "CACHE_PATIENT",
                    "openid:$openid,active:true",
                    "select * from `${Patient.TABLE}` WHERE `openid`=? and active=true limit 1",
                    openid
                )
            } else {
                DAO.findFirst(
                    "select * from `${Patient.TABLE}` WHERE `openid`=? and active=true limit 1",
                    openid
                )
            }
        }

        fun findActiveByUnionid(unionid: String, useCache: Boolean = true): Patient? {
            return if (useCache) {
                // This shares its key with the unionid branch of findActiveBySession, whose SQL
                // lacks the `unionid!=''` test, so whichever method fills the entry first decides
                // what both return.
                DAO.findFirstByCache(
                    "CACHE_PATIENT",
                    "unionid:$unionid,active:true",
                    "SELECT * FROM `${Patient.TABLE}` WHERE unionid!='' AND `unionid`=? AND active=true LIMIT 1",
                    unionid
                )
            } else {
                DAO.findFirst(
                    "SELECT * FROM `${Patient.TABLE}` WHERE unionid!='' AND `unionid`=? AND active=true LIMIT 1",
                    unionid
                )
            }
        }

        /**
         * 创建病人
         * @param openid 微信openid
         * @param unionid 微信unionid
         * @param menzhenPatient 门诊病人
         * @return 创建好的病人对象，创建失败将返回null
         */
        fun create(openid: String, unionid: String, menzhenPatient: MenzhenPatient): Patient? {

            // The new row starts with active false, so the findActive lookups cannot see it until
            // it is activated.
            val patient = Patient(openid, unionid, menzhenPatient)

            return if (patient.save()) {
                patient
            } else {
                null
            }
        }

        /**
         * Returns one record per calendar day from startDate to endDate, with a count of 0 for
         * days that have no rows.
         */
        fun statByDay(startDate: Date, endDate: Date): List<Record> {

            val records = Db.use("main").find(
                "select date_format(createTime, '%Y-%m-%d') as day, count(*) as cnt from ${Patient.TABLE} WHERE createTime between ? and ? group by day",
                startDate,
                endDate
            )

            // A LinkedHashMap keyed by the day string lets the gap-filling pass below spot days
            // the query already counted.
            val map = LinkedHashMap<String, Int>()
            records.forEach {
                val day = it.getStr("day")
                val cnt = it.getInt("cnt")
                map[day] = cnt
            }

            // The database format `%Y-%m-%d` and the string from toDateStr must have the same
            // shape, otherwise every day would get a second entry with 0.
            val days = DateUtil.range(startDate, endDate, DateField.DAY_OF_MONTH)
            days.forEach {
                val day = it.toDateStr()
                // putIfAbsent keeps real counts. For days A, B and C where only B has rows, the
                // map becomes {B:n, A:0, C:0}.
                map.putIfAbsent(day, 0)
            }

            // The map's insertion order puts database days first, so the sort is needed.
            // Zero-padded yyyy-MM-dd strings sort in date order, which turns the example into A,
            // B, C.
            return map.entries.map {
                Record().set("day", it.key).set("cnt", it.value)
            }.sortedBy { it.getStr("day") }
        }

        fun findByWxSession(wxSession: WxSession): List<Patient> {
            // This follows the same unionid, mini-program, official-account order as the other
            // session lookups, and returns an empty list when no kind matches.
            return when {
                wxSession.isUnionid() -> Patient.findList("unionid", wxSession.unionid)
                wxSession.isMa() -> Patient.findList("openid", wxSession.openid)
                wxSession.isMp() -> Patient.findList("mpOpenid", wxSession.mpOpenid)
                else -> emptyList()
            }
        }
    }

    var id: Int
        get() = getInt("id")
        set(value) {
            set("id", value)
        }

    /**
     * HIS系统病人id
     */
    var patientId: String
        get() = getStr("patientId")
        set(value) {
            set("patientId", value)
        }

    /**
     * 就诊卡号
     */
    var jzCardNo: String
        get() = getStr("jzCardNo")
        set(value) {
            set("jzCardNo", value)
        }

    /**
     * 住院号
     */
    var zhuyuanNo: String
        get() = getStr("zhuyuanNo")
        set(value) {
            set("zhuyuanNo", value)
        }

    /**
     * 住院病人visitId
     */
    var zhuyuanVisitId: String
        get() = getStr("zhuyuanVisitId") ?: ""
        set(value) {
            set("zhuyuanVisitId", value)
        }

    var name: String
        get() = getStr("name")
        set(value) {
            set("name", value)
        }

    /**
     * 手机号
     */
    var mobile: String
        get() = getStr("mobile")
        set(value) {
            set("mobile", value)
        }

    /**
     * 微信小程序用户openid
     */
    var openid: String
        get() = getStr("openid")
        set(value) {
            set("openid", value)
        }

    /**
     * 微信公众号用户openid
     */
    var mpOpenid: String
        get() = getStr("mpOpenid") ?: ""
        set(value) {
            // setOrPut, unlike set, does not fail when the name is not a mapped column; the value
            // is then kept as an extra attribute. The getter turns a missing value into "".
            setOrPut("mpOpenid", value)
        }

    /**
     * 微信unionid
     */
    var unionid: String
        get() = getStr("unionid") ?: ""
        set(value) {
            setOrPut("unionid", value)
        }

    /**
     * 创建时间
     */
    var createTime: Date
        get() = this["createTime"]
        set(value) {
            set("createTime", value)
        }

    /**
     * 身份证号
     */
    var idCardNo: String
        get() = this["idCardNo"]
        set(value) {
            set("idCardNo", value)
        }

    /**
     * 电子主索引 Electronic Master Person Index
     */
    var empi: String
        get() = this["empi"] ?: ""
        set(value) {
            setOrPut("empi", value)
        }

    /**
     * erhc 卡号
     */
    var erhcCardNo: String
        get() = this["erhcCardNo"] ?: ""
        set(value) {
            setOrPut("erhcCardNo", value)
        }

    /**
     * 是否验证激活
     */
    var active: Boolean
        get() = getBoolean("active")
        set(value) {
            set("active", value)
        }

    /**
     * This is computed from idCardNo and is not stored. It gives 男 for 1, 女 for 0, and "" when the
     * card number is not valid.
     */
    val gender: String
        get() {
            return if (IdcardUtil.isValidCard(idCardNo)) {
                when (IdcardUtil.getGenderByIdCard(idCardNo)) {
                    1 -> "男"
                    0 -> "女"
                    else -> ""
                }
            } else ""
        }

    /**
     * This is null whenever idCardNo fails validation, so callers must handle a missing birthday.
     */
    val birthday: Date?
        get() {
            return if (IdcardUtil.isValidCard(idCardNo)) {
                IdcardUtil.getBirthDate(idCardNo)
            } else null
        }

    /**
     * The DAO in the companion and every other constructor rely on this empty constructor.
     */
    constructor() : super()

    /**
     * This is a soft removal. The row stays in the table but becomes inactive and loses its openid
     * and unionid, so lookups by those columns no longer find it, while mpOpenid is left as it is.
     */
    fun remove() {
        // Keeps the current openid and unionid, whose cache entries are dropped after the write.
        val cached = Patient().put(this)
        if (active) {
            active = false
        }
        openid = ""
        unionid = ""
        // This update clears cache keys built from the now-blank identifiers, so the copy's
        // removeCache call is still needed to drop the old ones.
        update()
        cached.removeCache()
    }

    /**
     * 删除缓存
     */
    fun removeCache() {

        // Each key is rebuilt from the current field values, so a blank value gives a key like
        // `openid:,active:true`, and entries cached under earlier values are left in place.
        listOf(
            "unionid" to unionid,
            "openid" to openid,
            "mpOpenid" to mpOpenid
        ).forEach {
            CacheKit.remove("CACHE_PATIENT", "${it.first}:${it.second},active:true")
        }
    }

    override fun update(): Boolean {
        // The cache is cleared before and after the write, so a later cached lookup reloads the
        // changed row, even when a lookup re-cached the old row in between.
        removeCache()
        return super.update().also { removeCache() }
    }

    override fun delete(): Boolean {
        // The cache is cleared only before the delete, because the row no longer exists afterward.
        removeCache()
        return super.delete()
    }

    /**
     * 是否有 erhc 卡
     */
    fun hasErhcCard(): Boolean {
        // A blank or empty erhcCardNo counts as having no card.
        return erhcCardNo.isNotBlank()
    }

    /**
     * 就诊卡号是否为 erhc 卡
     */
    fun isErhcJzCard(): Boolean {
        // The prefix check is case-sensitive.
        return jzCardNo.startsWith("erhc")
    }

    /**
     * This takes all three identifiers from the session, so each of them can be used in session
     * lookups later.
     */
    constructor(wxSession: WxSession, menzhenPatient: MenzhenPatient) : this() {
        this.openid = wxSession.openid
        this.mpOpenid = wxSession.mpOpenid
        this.unionid = wxSession.unionid
        this.jzCardNo = menzhenPatient.jzCardNo
        this.patientId = menzhenPatient.patientId
        this.zhuyuanNo = ""
        this.zhuyuanVisitId = ""
        this.name = menzhenPatient.name
        this.mobile = menzhenPatient.mobile
        // The ID number is trimmed so that the validation used by gender and birthday sees the
        // bare number.
        this.idCardNo = menzhenPatient.idCardNo.trim()
        this.empi = menzhenPatient.empi
        this.erhcCardNo = menzhenPatient.erhcCardNo
        this.createTime = Date()
        this.active = false
    }

    /**
     * mpOpenid is never set on this path, so its getter returns "".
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
        this.idCardNo = menzhenPatient.idCardNo.trim()
        this.empi = menzhenPatient.empi
        this.erhcCardNo = menzhenPatient.erhcCardNo
        this.createTime = Date()
        this.active = false
    }


    /**
     * 不关联门诊病人，直接创建
     */
    constructor(openid: String, unionid: String, name: String, mobile: String, idCardNo: String) : this() {
        // All HIS-linked fields are set to empty strings rather than left null, so their non-null
        // getters still return a value.
        this.openid = openid
        this.unionid = unionid
        this.jzCardNo = ""
        this.patientId = ""
        this.zhuyuanNo = ""
        this.zhuyuanVisitId = ""
        this.name = name
        this.mobile = mobile
        this.idCardNo = idCardNo.trim()
        this.empi = ""
        this.erhcCardNo = ""
        this.createTime = Date()
        this.active = false
    }

    override fun toRecord(): Record {

        // An 11-character number keeps its first 3 and last 4 characters, so 12345678901 becomes
        // 123****8901. Numbers of any other length are passed through unmasked.
        return super.toRecord().set("mobile", if (mobile.length == 11) {
            mobile.substring(0, 3) + "****" + mobile.substring(7)
        } else {
            // The derived flags are read from the model itself, so removing erhcCardNo from the
            // record afterward does not affect them. idCardNo and mpOpenid remain in the output.
            mobile
        }).set("gender", gender).set("hasErhcCard", hasErhcCard())
            .set("isErhcJzCard", isErhcJzCard())
            .remove("erhcCardNo")
            .remove("openid", "unionid")
    }
}
