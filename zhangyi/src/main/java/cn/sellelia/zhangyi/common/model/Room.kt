/*
 * Maps rows of the `room` table through JFinal ActiveRecord: each property reads or writes the
 * model attribute of the same column name. A shared DAO bound to the "main" datasource runs every
 * query, and exists relies on findOne.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page

/**
 * 病房表
 */
class Room : Model<Room>() {
    /**
     * ID
     */
    var id: Int
        set(value) { set("id", value) }
        get() = getInt("id")
    /**
     * 病房
     */
    var house: String
        set(value) { set("house", value) }
        get() = getStr("house")
    /**
     * 楼层
     */
    var floor: String
        set(value) { set("floor", value) }
        get() = getStr("floor")
    /**
     * 名称
     */
    var name: String
        set(value) { set("name", value) }
        get() = getStr("name")
    /**
     * 排序编号
     */
    var sortNo: String
        set(value) { set("sortNo", value) }
        get() = getStr("sortNo")


    companion object {
        // Query-only instance shared by all companion methods; records it loads come back as new
        // Room objects.
        val DAO: Room = Room().use("main").dao()
        const val TABLE = "room"

        // The select and from parts are passed separately so the paging call can derive its count
        // query from the from part.
        fun paginate(pageNumber: Int, pageSize: Int): Page<Room> {
            return DAO.paginate(pageNumber, pageSize, "select *", "from `$TABLE`")
        }

        // For example, the name a`b becomes `a``b`, while attrValue is bound as a parameter.
        fun findList(attrName: String, attrValue: Any): List<Room> {
            // column names cannot be bound as parameters, so escape backticks in the identifier
            return DAO.find("select * from `$TABLE` WHERE `${attrName.replace("`", "``")}`=?", attrValue)
        }

        // Returns null when no row matches.
        fun findOne(attrName: String, attrValue: Any): Room? {
            return DAO.findFirst("select * from `$TABLE` WHERE `${attrName.replace("`", "``")}`=? limit 1", attrValue)
        }

        // True when at least one row has attrName equal to attrValue.
        fun exists(attrName: String, attrValue: Any): Boolean {
            return findOne(attrName, attrValue) != null
        }
    }
}
