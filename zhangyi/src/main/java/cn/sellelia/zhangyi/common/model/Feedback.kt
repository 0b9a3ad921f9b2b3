/*
 * Maps rows of the feedback table on the "main" data source to a JFinal model whose properties
 * read and write columns by name. The four-argument constructor builds a new, unanswered entry: it
 * derives a title when none is given, blanks the reply and stamps the creation time.
 * findListByOpenid returns one user's entries with the highest id first.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model
import java.util.Date

class Feedback : Model<Feedback> {

    var id: Int
        get() = getInt("id")
        set(value) {
            set("id", value)
        }
    /**
     * 标题
     */
    var title: String
        get() = getStr("title")
        set(value) {
            set("title", value)
        }
    /**
     * 内容
     */
    var content: String
        get() = getStr("content")
        set(value) {
            set("content", value)
        }
    /**
     * 联系方式
     */
    var contact: String
        get() = getStr("contact")
        set(value) {
            set("contact", value)
        }

    /**
     * 回复内容
     */
    var replyContent: String
        get() = getStr("replyContent")
        set(value) {
            set("replyContent", value)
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
     * 回复时间
     */
    var replyTime: Date
        get() = get("replyTime")
        set(value) {
            set("replyTime", value)
        }

    constructor() : super()

    constructor(title: String?,
                content: String,
                contact: String,
                openid: String) : this() {
        // Only a null title is replaced; an empty string is kept. For example, 40-character
        // content gives its first 30 characters plus "...", so 33 characters, while content of 30
        // characters or fewer is used whole.
        this.title = title ?: ((if (content.length > 30) "${content.take(30)}..." else content)) // 没有标题的时候，使用内容前面的30个字
        this.content = content
        this.contact = contact
        // An empty reply, rather than null, lets replyContent be read on a new entry without
        // throwing.
        this.replyContent = ""
        this.openid = openid
        // replyTime is left unset, so reading it before a reply throws.
        this.createTime = Date()
    }


    companion object {
        /**
         * 表名
         */
        const val TABLE = "feedback"
        const val DS = "main"
        /**
         * This shared instance runs findList's queries against the "main" source.
         */
        val DAO = Feedback().use(DS).dao()

        /**
         * 根据字段查找数据
         */
        fun findList(attrName: String, attrValue: Any): MutableList<Feedback> {
            // 列名中的反引号需转义，防止SQL注入
            return DAO.find("select * from `$TABLE` WHERE `${attrName.replace("`", "``")}`=? order by id desc", attrValue)
        }

        /**
         * 查询反馈列表
         */
        fun findListByOpenid(openid: String): MutableList<Feedback> {
            return findList("openid", openid)
        }
    }
}
