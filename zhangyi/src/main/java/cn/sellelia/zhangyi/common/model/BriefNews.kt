/*
 * Maps brief news rows of the brief_news table in the main data source.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model

/**
 * 简讯
 */
class BriefNews : Model<BriefNews>() {

    companion object {
        const val TABLE = "brief_news"

        val DAO: BriefNews = BriefNews().use("main").dao()
    }
}
