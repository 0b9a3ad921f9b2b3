/*
 * Maps banner rows in the main data source and lists the enabled ones at one position, highest
 * sort first, ties broken by newest id, capped by limit.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model

/**
 * 轮播图
 */
class Banner : Model<Banner>() {

    companion object {
        const val TABLE = "banner"

        val DAO: Banner = Banner().use("main").dao()

        /**
         * 某位置上启用的轮播图，排序号大的在前
         */
        fun findByPositionAndEnabled(position: Int, limit: Int): List<Banner> {
            return DAO.find("select * from `$TABLE` where position=? and enabled=true order by `sort` desc, `id` desc limit ?", position, limit)
        }
    }
}
