/*
 * Runs as a JFinal transaction atom that clears the union session cache, deletes sessions with the
 * same openid, then saves this one.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.IAtom
import com.jfinal.plugin.ehcache.CacheKit

internal class CreateNewSessionAtom(private val session: UnionSession) : IAtom {
    override fun run(): Boolean {
        CacheKit.removeAll("CACHE_UNION_SESSION")
        UnionSession.deleteByOpenid(session.openid)  // 删除旧的
        session.save()
        // Returning true lets the surrounding transaction commit.
        return true
    }
}
