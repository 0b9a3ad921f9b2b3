/*
 * Maps a row of the `dicts` table in the "main" data source, where entries are grouped by an
 * object name and a field name and each carries a stored value and a display name. Generic lookups
 * go through the companion DAO. find serves one object/field group from the CACHE_DICTS cache
 * region and queries the table to refill it on a miss. findMinzuList is find fixed to the group
 * common/ethnicity.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import com.jfinal.plugin.ehcache.CacheKit

/**
 * 数据字典
 */
class Dicts : Model<Dicts> {

    constructor() : super()


    /**
     * 字典ID
     */
    var id: Int
        get() {
            return this.getInt("id")
        }
        set(value) {
            this.set("id", value)
        }

    /**
     * 字典值
     */
    var value: String
        get() {
            return this.getStr("value")
        }
        set(value) {
            this.set("value", value)
        }

    /**
     * 字典显示名称
     */
    var name: String
        get() {
            return this.getStr("name")
        }
        set(value) {
            this.set("name", value)
        }

    /**
     * 对象名称，便于分类，按字段分类
     */
    var obj: String
        get() {
            // The Kotlin property obj is backed by the column named object.
            return this.getStr("object")
        }
        set(value) {
            this.set("object", value)
        }

    /**
     * 字段名称，如：sex，ethnicity
     */
    var field: String
        get() {
            return this.getStr("field")
        }
        set(value) {
            this.set("field", value)
        }

    /**
     * 扩展字段，自定义用
     */
    var ext: String
        get() {
            return this.getStr("ext")
        }
        set(value) {
            this.set("ext", value)
        }

    companion object {

        // 对应的表
        const val TABLE = "dicts"

        // 定义一个对象，方便查询或者做其他的操作
        val DAO = Dicts().use("main").dao()

        fun paginate(pageNumber: Int, pageSize: Int): Page<Dicts> {
            return DAO.paginate(pageNumber, pageSize, "select *", "from `${TABLE}`")
        }

        fun findList(attrName: String, attrValue: Any): List<Dicts> {
            return DAO.find("select * from `${TABLE}` WHERE `${attrName.replace("`", "``")}`=?", attrValue)
        }

        fun findOne(attrName: String, attrValue: Any): Dicts? {
            return DAO.findFirst("select * from `${TABLE}` WHERE `${attrName.replace("`", "``")}`=? limit 1", attrValue)
        }

        fun exists(attrName: String, attrValue: Any): Boolean {
            return Dicts.findOne(attrName, attrValue) != null
        }

        fun find(obj: String, field: String): List<Dicts> {
            val name = "CACHE_DICTS"
            // The key joins the two names with #, so object common and field ethnicity are cached
            // under common#ethnicity.
            var key = "$obj#$field"
            var list = CacheKit.get(name, key) as List<Dicts>?
            if (list.isNullOrEmpty()) {
                // Casting value to UNSIGNED sorts numerically, so values 1, 2 and 10 come back in
                // that order rather than the text order 1, 10, 2.
                val sql = "select * from `$TABLE` where `object`=? and `field`=? order by cast(`value` as UNSIGNED) asc"
                list = DAO.find(sql, obj, field)
                CacheKit.put(name, key, list)
            }
            // DAO.find returns a list, so after the miss branch list is set and the assertion
            // holds.
            return list!!
        }

        fun findMinzuList(): List<Dicts> {
            return Dicts.find("common", "ethnicity")
        }
    }


}
