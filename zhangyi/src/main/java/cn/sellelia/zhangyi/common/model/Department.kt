/*
 * Maps one row of the `department` table in the "main" data source onto typed properties that read
 * and write JFinal model attributes by column name. The full constructor fills the editable
 * fields, derives both pinyin search columns from the name through PinyinKit and stamps
 * updateTime, leaving id and createTime unset. The boolean enabled is stored in the integer column
 * state, with 0 for enabled and 1 for disabled. Queries go through the shared companion DAO, and
 * removeCaches empties three named cache regions.
 */
package cn.sellelia.zhangyi.common.model

import cn.sellelia.zhangyi.common.kit.PinyinKit
import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import com.jfinal.plugin.ehcache.CacheKit
import java.util.Date

/**
 * 科室信息
 */
class Department : Model<Department> {

    constructor() : super()

    /**
     * The pinyin columns are computed only here, so renaming later through the name setter leaves
     * simplePinyin and fullPinyin stale unless both are set as well.
     */
    constructor(code: String, name: String, address: String = "", intro: String = "",
                sortNo: Int = 0, enabled: Boolean = true) : this() {

        this.code = code
        this.name = name
        this.address = address
        this.intro = intro
        this.sortNo = sortNo
        this.enabled = enabled

        this.simplePinyin = PinyinKit.toFirstPinyin(name)
        this.fullPinyin = PinyinKit.toFullPinyin(name)

        this.updateTime = Date()
    }

    /**
     * 科室ID
     */
    var id: Int
        get() {
            // getInt gives a nullable Integer, and unboxing it into the non-null Int throws when
            // id is absent, for example on a new object before it is saved.
            return this.getInt("id")
        }
        set(value) {
            this.set("id", value)
        }

    /**
     * 科室编码
     */
    var code: String
        get() {
            return this.getStr("code")
        }
        set(value) {
            // setOrPut, unlike set, also accepts the name when it is not a table column, keeping
            // it as a plain attribute rather than throwing.
            this.setOrPut("code", value)
        }

    /**
     * 科室名称
     */
    var name: String
        get() {
            return this.getStr("name")
        }
        set(value) {
            this.set("name", value)
        }

    /**
     * 科室所在地址
     */
    var address: String
        get() {
            return this.getStr("address")
        }
        set(value) {
            this.set("address", value)
        }

    /**
     * 科室简介
     */
    var intro: String
        get() {
            return this.getStr("intro")
        }
        set(value) {
            this.set("intro", value)
        }

    /**
     * 创建时间
     */
    var createTime: Date
        get() {
            return this.get("createTime")
        }
        set(value) {
            this.set("createTime", value)
        }

    /**
     * 修改时间
     */
    var updateTime: Date
        get() {
            return this.get("updateTime")
        }
        set(value) {
            this.set("updateTime", value)
        }

    /**
     * 排序号
     */
    var sortNo: Int
        get() {
            return this.getInt("sortNo")
        }
        set(value) {
            this.set("sortNo", value)
        }

    /**
     * 简拼拼音（冗余字段，方便搜索）
     */
    var simplePinyin: String
        get() {
            return this.getStr("simplePinyin")
        }
        set(value) {
            this.setOrPut("simplePinyin", value)
        }

    /**
     * 全拼拼音（冗余字段，方便搜索）
     */
    var fullPinyin: String
        get() {
            return this.getStr("fullPinyin")
        }
        set(value) {
            this.setOrPut("fullPinyin", value)
        }

    /**
     * 状态：0：正常  1：不可用
     */
    var enabled: Boolean
        get() {
            val state = this.getInt("state")
            // Only 0 counts as enabled; a null state, 1 or any other number reads as false.
            return state != null && state == STATE_ENABLED
        }
        set(value) {
            // Writes the column state, not a column called enabled: true becomes 0 and false
            // becomes 1.
            this.setOrPut("state", if (value) STATE_ENABLED else STATE_DISABLED)
        }

    companion object {
        // 对应的表
        const val TABLE = "department"

        // 默认数据源，如果是多数据源的话，就是数据源名称
        const val DS = "main"

        // 启用状态标识
        const val STATE_ENABLED = 0

        // 禁用状态标识
        const val STATE_DISABLED = 1

        // 定义一个对象，方便查询或者做其他的操作
        val DAO = Department().use(DS).dao()

        fun paginate(pageNumber: Int, pageSize: Int): Page<Department> {
            // With no order by clause, page contents follow whatever order the database returns.
            return DAO.paginate(pageNumber, pageSize,"select *", "from `${Department.TABLE}`")
        }

        fun findList(attrName: String, attrValue: Any): List<Department> {
            // Any backtick in the column name is doubled, so a`b becomes `a``b`; the value is
            // bound as a parameter, and no match gives an empty list.
            return DAO.find("select * from `${TABLE}` WHERE `${attrName.replace("`", "``")}`=?", attrValue)
        }

        fun findOne(attrName: String, attrValue: Any): Department? {
            // Returns the first matching row in database order, or null when none match.
            return DAO.findFirst("select * from `${TABLE}` WHERE `${attrName.replace("`", "``")}`=? limit 1", attrValue)
        }

        fun exists(attrName: String, attrValue: Any): Boolean {
            // Loads the whole first matching row only to test whether one exists.
            return Department.findOne(attrName, attrValue) != null
        }

        fun removeCaches() {
            // removeAll clears every key in the named region, not a single entry.
            CacheKit.removeAll("CACHE_OPEN_DEPARTMENT_INDEXED")
            CacheKit.removeAll("CACHE_OPEN_DEPARTMENT_PAGINATE")
            CacheKit.removeAll("CACHE_OPEN_DEPARTMENT_SHOW")
        }
    }
}
