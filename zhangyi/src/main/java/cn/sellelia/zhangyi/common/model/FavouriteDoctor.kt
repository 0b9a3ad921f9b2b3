/*
 * Maps rows of the favourite_doctor table on the "main" data source to a JFinal model whose Kotlin
 * properties read and write columns by name. The five-argument constructor builds an unsaved
 * favourite stamped with the current time. The companion's queries use the shared DAO: findList
 * and findListByOpenid return matching rows with the highest id first, and exists tells whether a
 * favourite for the same user, department and doctor is already stored.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import java.util.Date

/**
 * Columns are read by name; createTime is a non-null Date, so reading it when the column is null
 * throws.
 */
class FavouriteDoctor : Model<FavouriteDoctor> {

    /**
     * getInt gives null until the row is saved, and the non-null Int property then throws, so read
     * id only on loaded or saved records.
     */
    var id: Int
        get() = getInt("id")
        set(value) {
            set("id", value)
        }
    /**
     * openid
     */
    var openid: String
        get() = getStr("openid")
        set(value) {
            set("openid", value)
        }
    /**
     * 创建时间
     */
    var createTime: Date
        get() = get("createTime")
        set(value) {
            set("createTime", value)
        }

    /**
     * 科室ID
     */
    var departmentId: String
        get() = getStr("departmentId")
        set(value) {
            set("departmentId", value)
        }
    /**
     * 科室名称
     */
    var departmentName: String
        get() = getStr("departmentName")
        set(value) {
            set("departmentName", value)
        }

    /**
     * 医生ID
     */
    var doctorId: String
        get() = getStr("doctorId")
        set(value) {
            set("doctorId", value)
        }

    /**
     * 医生名称
     */
    var doctorName: String
        get() = getStr("doctorName")
        set(value) {
            set("doctorName", value)
        }

    constructor() : super()

    constructor(openid: String,
                departmentId: String,
                departmentName: String,
                doctorId: String,
                doctorName: String) : this() {
        this.openid = openid
        // The creation time comes from the application server's clock, not from the database.
        this.createTime = Date()
        this.departmentId = departmentId
        this.departmentName = departmentName
        this.doctorId = doctorId
        this.doctorName = doctorName
    }


    companion object {
        /**
         * 表名
         */
        const val TABLE = "favourite_doctor"
        const val DS = "main"
        /**
         * This shared instance runs the queries in findList and is bound to the "main" source
         * named by DS.
         */
        val DAO = FavouriteDoctor().use(DS).dao()

        /**
         * 根据字段查找数据
         */
        fun findList(attrName: String, attrValue: Any): MutableList<FavouriteDoctor> {
            // 列名中的反引号需转义，防止SQL注入
            return DAO.find("select * from `$TABLE` WHERE `${attrName.replace("`", "``")}`=? order by id desc", attrValue)
        }

        /**
         * 查询收藏列表
         */
        fun findListByOpenid(openid: String): MutableList<FavouriteDoctor> {
            return findList("openid", openid)
        }

        /**
         * 是否存在
         */
        fun exists(favouriteDoctor: FavouriteDoctor): Boolean {
            // Matches on openid, departmentId and doctorId only, so a row with a different
            // doctorName still counts as a duplicate. trimMargin strips the leading pipes to build
            // the SQL, and any count of one or more returns true.
            return Db.use(DS).queryInt("""select count(*) from $TABLE
                |WHERE openid=?
                |and departmentId=?
                |and doctorId=?""".trimMargin(), favouriteDoctor.openid, favouriteDoctor.departmentId, favouriteDoctor.doctorId) > 0
        }
    }
}
