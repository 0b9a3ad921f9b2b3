/*
 * Maps rows of the wx_subscribe_message table as a JFinal ActiveRecord model, with each row
 * holding one subscribe-message send and its outcome. The full constructor fills every column from
 * a send's details and result. The companion's exists counts matching rows through the "main" data
 * source, so a caller can test whether a matching send is already recorded.
 */
package cn.sellelia.zhangyi.common.model

import cn.binarywang.wx.miniapp.bean.WxMaSubscribeMessage
import com.alibaba.fastjson.JSON
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import java.util.Date

class WxSubscribeMessage : Model<WxSubscribeMessage> {

    val id: Int
        get() = getInt("id")

    val templateId: String
        get() = getStr("templateId")

    val openid: String
        get() = getStr("openid")

    val type: String
        get() = getStr("type")

    val companionId: String
        get() = getStr("companionId")

    val sendTime: Date
        get() = getDate("sendTime")

    /**
     * A sendStatus of 0 means success, and any other value reads as failure.
     */
    val sendSuccess: Boolean
        get() = getInt("sendStatus") == 0

    val error: String
        get() = getStr("error")

    constructor() : super()

    constructor(
            templateId: String,
            openid: String,
            data: List<WxMaSubscribeMessage.Data>,
            type: String,
            companionId: String,
            sendTime: Date,
            sendSuccess: Boolean,
            error: String
    ) : this() {
        this["templateId"] = templateId
        this["openid"] = openid
        // The data list is stored as a JSON string, and no getter reads it back.
        this["data"] = JSON.toJSONString(data)
        this["type"] = type
        this["companionId"] = companionId
        this["sendTime"] = sendTime
        // True maps to 0 and false to 1, the inverse of the sendSuccess getter.
        this["sendStatus"] = if (sendSuccess) 0 else 1
        this["error"] = error
    }

    companion object {
        const val TABLE = "wx_subscribe_message"
        const val DS = "main"

        /**
         * DAO uses the same "main" data source that exists queries.
         */
        val DAO = WxSubscribeMessage().use(DS)

        fun exists(templateId: String,
                   openid: String,
                   type: String,
                   companionId: String,
                   sendSuccess: Boolean
        ): Boolean {
            val sql = "select count(*) from `wx_subscribe_message`\n" +
                    "where templateId=?\n" +
                    "and openid=?\n" +
                    "and type=?\n" +
                    "and companionId=?\n" +
                    "and sendStatus=?"
            // Returns true once at least one row matches all five values. Because sendSuccess maps
            // to 0 or 1 as in the constructor, exists(..., true) counts only successful sends.
            return Db.use(DS).queryInt(sql,
                    templateId,
                    openid,
                    type,
                    companionId,
                    if (sendSuccess) 0 else 1
            ) > 0
        }
    }
}
