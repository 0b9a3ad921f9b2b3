/*
 * Lets callers query any subclass's table knowing only its Class. Subclasses put a DAO in a shared
 * map and getDao finds it there. findOne, findList and exists then build a query on that DAO's
 * table, matching one column to a bound value.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model
import java.util.concurrent.ConcurrentHashMap

/**
 * 按表名和数据源查询的模型基类；子类在伴生对象中用 registerDao 登记自己的 DAO
 */
abstract class BaseModel<M : BaseModel<M>> : Model<M>() {

    abstract fun getTableName(): String

    abstract fun getDs(): String

    companion object {
        private val DAOS = ConcurrentHashMap<Class<*>, BaseModel<*>>()

        fun registerDao(dao: BaseModel<*>) {
            DAOS[dao.javaClass] = dao
        }

        @Suppress("UNCHECKED_CAST")
        fun <M : BaseModel<M>> getDao(clazz: Class<M>): M {
            // 加载类以执行伴生对象中的登记
            Class.forName(clazz.name, true, clazz.classLoader)
            // forName with initialize=true runs the subclass's static setup first, so its
            // registration is in place; the key is the exact runtime class.
            return DAOS[clazz] as M? ?: throw IllegalStateException("未登记的DAO：${clazz.name}")
        }

        fun <M : BaseModel<M>> findOne(clazz: Class<M>, attrName: String, attrValue: Any): M? {
            val dao = getDao(clazz)
            // The column name is put in backticks with each backtick doubled, so a`b becomes
            // `a``b`; the value is bound, not spliced.
            return dao.findFirst("select * from `${dao.getTableName()}` WHERE `${attrName.replace("`", "``")}`=? limit 1", attrValue)
        }

        fun <M : BaseModel<M>> findList(clazz: Class<M>, attrName: String, attrValue: Any): List<M> {
            val dao = getDao(clazz)
            return dao.find("select * from `${dao.getTableName()}` WHERE `${attrName.replace("`", "``")}`=?", attrValue)
        }

        fun <M : BaseModel<M>> exists(clazz: Class<M>, attrName: String, attrValue: Any): Boolean {
            return findOne(clazz, attrName, attrValue) != null
        }
    }
}
