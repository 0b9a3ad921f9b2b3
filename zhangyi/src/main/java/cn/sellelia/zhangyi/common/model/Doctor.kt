/*
 * Maps a row of the `doctor` table in the "main" data source. The row holds the doctor's
 * department id, a department name stored on the same row, profile text and a sort number. Every
 * list query in the companion sorts by sortNo descending and then by id ascending. For example,
 * rows (id 2, sortNo 5), (id 7, sortNo 5) and (id 1, sortNo 3) come back as 2, 7, 1. Unlike
 * Department, there is no state flag, no pinyin columns and no cache handling.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import java.util.Date

/**
 * 模型类：医生
 */
class Doctor : Model<Doctor> {

    constructor()

    /**
     * 医生ID
     */
    var id: Int
        get() {
            return this.getInt("id")
        }
        set(value) {
            this.set("id", value)
        }

    /**
     * 科室ID
     */
    var departmentId: Int
        get() {
            return this.getInt("departmentId")
        }
        set(value) {
            // Setting departmentId leaves departmentName untouched; the two columns match only if
            // the caller writes both.
            this.set("departmentId", value)
        }

    /**
     * 科室名称
     */
    var departmentName: String
        get() {
            return this.getStr("departmentName")
        }
        set(value) {
            this.set("departmentName", value)
        }

    /**
     * 真实姓名
     */
    var name: String
        get() {
            return this.getStr("name")
        }
        set(value) {
            this.set("name", value)
        }

    /**
     * 头像图片
     */
    var photo: String
        get() {
            return this.getStr("photo")
        }
        set(value) {
            this.set("photo", value)
        }

    /**
     * 头衔，比如主任医生、副主任医生
     */
    var title: String
        get() {
            return this.getStr("title")
        }
        set(value) {
            this.set("title", value)
        }

    /**
     * 擅长
     */
    var expertise: String
        get() {
            return this.getStr("expertise")
        }
        set(value) {
            this.set("expertise", value)
        }

    /**
     * 简介
     */
    var intro: String
        get() {
            return this.getStr("intro")
        }
        set(value) {
            this.set("intro", value)
        }

    /**
     * 排序号，按该号倒序排列
     */
    var sortNo: Int
        get() {
            // The value is read as stored; the descending order is applied only by the companion
            // queries.
            return this.getInt("sortNo")
        }
        set(value) {
            this.set("sortNo", value)
        }

    /**
     * 创建时间
     */
    var createTime: Date
        get() {
            // Reading it throws when createTime is null or not loaded.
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


    companion object {
        // 对应的表
        const val TABLE = "doctor"

        // 默认数据源，如果是多数据源的话，就是数据源名称
        const val DS = "main"

        // 定义一个对象，方便查询或者做其他的操作
        val DAO = Doctor().use(DS).dao()

        fun paginate(pageNumber: Int, pageSize: Int): Page<Doctor> {
            // JFinal's paginate counts the total rows separately and applies the page limit after
            // this ordering.
            return DAO.paginate(pageNumber, pageSize, "select *", "from `${TABLE}` order by sortNo desc, id asc")
        }

        fun paginate(pageNumber: Int, pageSize: Int, departmentId: Int): Page<Doctor> {
            // departmentId is bound as a parameter, and a department with no doctors gives an
            // empty page.
            return DAO.paginate(pageNumber, pageSize, "select *",
                    "from `${TABLE}` WHERE departmentId=? order by sortNo desc, id asc", departmentId)
        }

        fun findAll(): List<Doctor> {
            // Returns every doctor in one list, with no limit.
            return DAO.find("select * from `${TABLE}` order by sortNo desc, id asc")
        }

        fun findList(attrName: String, attrValue: Any): List<Doctor> {
            // The column name is backtick-quoted with inner backticks doubled, the value is bound,
            // and results keep the shared sortNo/id ordering.
            return DAO.find("select * from `${TABLE}` WHERE `${attrName.replace("`", "``")}`=? order by sortNo desc, id asc", attrValue)
        }

        fun findOne(attrName: String, attrValue: Any): Doctor? {
            // There is no order by here, so with several matches the row returned is the
            // database's first, not necessarily the one with the highest sortNo.
            return DAO.findFirst("select * from `${TABLE}` WHERE `${attrName.replace("`", "``")}`=? limit 1", attrValue)
        }

        fun exists(attrName: String, attrValue: Any): Boolean {
            // Fetches a full row only to test whether any doctor matches.
            return Doctor.findOne(attrName, attrValue) != null
        }
    }
}
