/*
 * Stores login sessions shared by WeChat and Alipay users. createNewSession builds a row with a
 * random sid that starts with its type and saves it in a transaction on the main data source.
 * findOneBySid reads a row back through a named cache, and deleteByOpenid drops every row for an
 * openid.
 */
package cn.sellelia.zhangyi.common.model

import cn.hutool.core.util.IdUtil
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import java.util.Date

/**
 * 微信、支付宝共用的会话
 */
class UnionSession : Model<UnionSession>() {

    enum class SessionType { WX, ALI }

    var sid: String
        get() = getStr("sid")
        set(value) { set("sid", value) }

    var openid: String
        get() = getStr("openid")
        set(value) { set("openid", value) }

    var unionid: String
        get() = getStr("unionid") ?: ""
        set(value) { set("unionid", value) }

    /**
     * valueOf throws IllegalArgumentException if the stored text is neither WX nor ALI.
     */
    var type: SessionType
        get() = SessionType.valueOf(getStr("type"))
        set(value) { set("type", value.name) }

    companion object {
        const val TABLE = "union_session"

        val DAO: UnionSession = UnionSession().use("main").dao()

        fun findOneBySid(sid: String): UnionSession? =
            DAO.findFirstByCache("CACHE_UNION_SESSION", sid, "select * from `$TABLE` WHERE `sid`=? limit 1", sid)

        fun deleteByOpenid(openid: String): Int =
            Db.use("main").update("delete from `$TABLE` where `openid`=?", openid)

        /**
         * 创建新会话，失败时返回null
         */
        fun createNewSession(type: SessionType, openid: String, unionid: String): UnionSession? {
            val session = UnionSession().also {
                // The sid looks like WX: followed by a 32-character dashless UUID, so its prefix
                // tells the session type.
                it.sid = "${type.name}:${IdUtil.simpleUUID()}"
                it.type = type
                it.openid = openid
                it.unionid = unionid
                it.set("createTime", Date())
            }
            return if (Db.use("main").tx(CreateNewSessionAtom(session))) session else null
        }
    }
}
