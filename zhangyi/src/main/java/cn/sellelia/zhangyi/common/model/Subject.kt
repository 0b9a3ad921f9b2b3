/*
 * Maps rows of the subject table on the "main" datasource to JFinal ActiveRecord models, with
 * static query and bulk helpers in the companion. Reads go through the shared DAO instance, while
 * property accessors read and write columns by name. The secondary constructor fills the pinyin
 * columns from the name and starts sortNo at 0, and sync later swaps that 0 for the stored value
 * when the code already exists.
 */
package cn.sellelia.zhangyi.common.model

import cn.sellelia.zhangyi.common.kit.PinyinKit
import cn.sellelia.zhangyi.common.kit.saveList
import cn.sellelia.zhangyi.common.kit.updateList

import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page

class Subject() : Model<Subject>() {
    companion object {
        const val TABLE: String = "subject"
        const val PK = "code"

        /**
         * Shared query-only instance bound to the "main" datasource; the companion helpers use it
         * for reads.
         */
        val DAO: Subject = Subject().use("main").dao()

        fun paginate(pageNumber: Int, pageSize: Int): Page<Subject> {
            return DAO.paginate(pageNumber, pageSize, "select *", "from `$TABLE`")
        }

        fun findOne(attrName: String, attrValue: Any): Subject? {
            // Column names cannot be bound as parameters, so backticks are escaped instead
            val column = attrName.replace("`", "``")
            // The value is bound as a parameter, and the method returns null when no row matches.
            return DAO.findFirst("select * from `$TABLE` WHERE `$column`=? limit 1", attrValue)
        }

        fun exists(attrName: String, attrValue: Any): Boolean {
            return findOne(attrName, attrValue) != null
        }

        // Saves subjects with unknown codes; known ones are updated but keep their stored sort order
        fun sync(newSubjects: List<Subject>) {
            // Loads the whole table; rows whose codes are missing from newSubjects are left in
            // place, not deleted.
            val allSubjects: List<Subject> = DAO.findAll()
            val allCodes: List<String?> = allSubjects.map { it.code }

            val inserts: List<Subject> = newSubjects.filter { !allCodes.contains(it.code) }
            saveList(inserts)

            val updates: List<Subject> = newSubjects.filter { allCodes.contains(it.code) }
            updates.forEach {
                // The first call cannot fail here, because updates holds only codes found in
                // allCodes.
                it.sortNo = allSubjects.first { x -> x.code == it.code }.sortNo
            }
            updateList(updates)
        }

        fun truncate() {
            Db.use("main").update("truncate table $TABLE")
        }
    }

    var code: String
        get() = getStr("code")
        set(value) {
            set("code", value)
        }

    var name: String
        get() = getStr("name")
        set(value) {
            set("name", value)
        }

    var namePinyin: String
        get() = getStr("namePinyin")
        set(value) {
            set("namePinyin", value)
        }

    var namePinyinFirst: String
        get() = getStr("namePinyinFirst")
        set(value) {
            set("namePinyinFirst", value)
        }

    constructor (code: String, name: String) : this() {
        this.code = code
        this.name = name
        this.namePinyin = PinyinKit.toFullPinyin(name)
        this.namePinyinFirst = PinyinKit.toFirstPinyin(name)
        // For example, a new subject keeps 0, while an existing code gets its stored sortNo in
        // sync.
        this.sortNo = 0
    }

    var sortNo: Int
        get() = getInt("sortNo")
        set(sortNo) {
            set("sortNo", sortNo)
        }

}
