/*
 * Maps rows of the article table in the main data source to typed properties and adds static query
 * helpers. Each property reads or writes its column through the Model's attribute map, and every
 * query runs through the companion's DAO.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import java.util.Date

class Article: Model<Article>() {

    /**
     * Non-null Int getters throw when the column is absent or null, because getInt returns a
     * nullable Integer.
     */
    var id:Int
        get() = getInt("id")
        set(value) {set("id",value)}

    //分类id
    var categoryId:Int
        get() = getInt("categoryId")
        set(value) {set("categoryId",value)}
    //分类名称
    var categoryName:String
        get() = getStr("categoryName")
        set(value) {set("categoryName",value)}
    //标题
    var title:String
        get() = getStr("title")
        set(value) {set("title",value)}
    //摘要
    var summary:String
        get() = getStr("summary")
        set(value) {set("summary",value)}
    //正文
    var content:String
        get() = getStr("content")
        set(value) {set("content",value)}
    //创建时间
    var createTime:Date
        get() = get("createTime")
        set(value) {set("createTime",value)}
    //更新时间
    var updateTime:Date
        get() = get("updateTime")
        set(value) {set("updateTime",value)}

    companion object{

        const val TABLE="article"
        val DAO: Article = Article().use("main").dao()

        /**
         * Has no order by, so row order across pages is left to the database.
         */
        fun paginate(pageNumber:Int,pageSize:Int):Page<Article>{
           return DAO.paginate(pageNumber,pageSize,"select *","from `${TABLE}`")
        }

        /**
         * A null categoryId returns articles of every category; both branches sort by id
         * ascending.
         */
        fun paginate(pageNumber:Int,pageSize:Int,categoryId:Int?):Page<Article>{
            return if(categoryId==null){
                DAO.paginate(pageNumber,pageSize,"select *","from `${TABLE}` order by `id` asc")
            }else{
                DAO.paginate(pageNumber,pageSize,"select *","from `${TABLE}` WHERE `categoryId`=? order by `id` asc", categoryId)
            }
        }

        /**
         * attrName is placed into the SQL inside backticks, not bound, so it must be a known
         * column name; only attrValue is a parameter.
         */
        fun findList(attrName:String, attrValue:Any):List<Article>{
            return DAO.find("select * from `${TABLE}` WHERE `$attrName`=?",attrValue)
        }

        /**
         * With several matches, limit 1 with no order returns whichever row the database yields
         * first.
         */
        fun findOne(attrName:String, attrValue:Any):Article?{
            return DAO.findFirst("select * from `${TABLE}` WHERE `$attrName`=? limit 1",attrValue)
        }

        fun exists(attrName:String,attrValue:Any):Boolean{
            return findOne(attrName,attrValue) != null
        }



    }

}
