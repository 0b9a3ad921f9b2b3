/*
 * Keeps one WeChat session row per openid in the main data source, found by sid or by openid. The
 * getters turn null columns into empty strings, so isUnionid, isMa and isMp treat null and blank
 * alike. createNewSession replaces any earlier row for the openid within a single transaction.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import java.util.Date

/**
 * 微信会话：小程序登录后按 sid 找到 openid、unionid
 */
class WxSession : Model<WxSession>() {

    var sid: String
        get() = getStr("sid")
        set(value) { set("sid", value) }

    var openid: String
        get() = getStr("openid") ?: ""
        set(value) { set("openid", value) }

    var unionid: String
        get() = getStr("unionid") ?: ""
        set(value) { set("unionid", value) }

    /**
     * 公众号openid
     */
    var mpOpenid: String
        get() = getStr("mpOpenid") ?: ""
        set(value) { set("mpOpenid", value) }

    var sessionKey: String
        get() = getStr("sessionKey") ?: ""
        set(value) { set("sessionKey", value) }

    fun isUnionid(): Boolean = unionid.isNotBlank()

    /**
     * 小程序会话
     */
    fun isMa(): Boolean = openid.isNotBlank()

    /**
     * 公众号会话
     */
    fun isMp(): Boolean = mpOpenid.isNotBlank()

    companion object {
        const val TABLE = "wxsession"

        val DAO: WxSession = WxSession().use("main").dao()

        fun findOneBySid(sid: String): WxSession? =
            DAO.findFirst("select * from `$TABLE` WHERE `sid`=? limit 1", sid)

        // Sorting by id descending returns the newest row if several share the openid.
        fun findOneByOpenid(openid: String): WxSession? =
            DAO.findFirst("select * from `$TABLE` WHERE `openid`=? order by id desc limit 1", openid)

        /**
         * 删除该 openid 的旧会话后保存新会话，每个 openid 只保留一个会话
         */
        fun createNewSession(sid: String, openid: String, unionid: String, sessionKey: String): Boolean {
            val session = WxSession().also {
                it.sid = sid
                it.openid = openid
                it.unionid = unionid
                it.sessionKey = sessionKey
                it.set("createTime", Date())
            }
            // JFinal commits only when the block returns true. If save fails, the delete is rolled
            // back and the old session stays; the login test checks that two logins leave one of
            // the two sids.
            return Db.use("main").tx {
                Db.use("main").update("delete from `$TABLE` where `openid`=?", openid)
                session.save()
            }
        }
    }
}
