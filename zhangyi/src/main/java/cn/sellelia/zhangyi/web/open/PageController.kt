/*
 * Gathers the hospital landing page data into one JSON object: banners, departments, doctors and
 * two kinds of article, with the article ids taken from SysConfig. Without a GET interceptor the
 * action answers any HTTP method. Without request parameters every call shares one entry under
 * CACHE_OPEN_PAGE_HOSPITAL, so later data or config changes appear only once that entry is gone.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.model.Article
import cn.sellelia.zhangyi.common.model.Banner
import cn.sellelia.zhangyi.common.model.Department
import cn.sellelia.zhangyi.common.model.Doctor
import cn.sellelia.zhangyi.common.model.SysConfig
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.kit.Ret
import com.jfinal.plugin.ehcache.CacheInterceptor
import com.jfinal.plugin.ehcache.CacheName

class PageController : Controller() {

    @CacheName("CACHE_OPEN_PAGE_HOSPITAL")
    @Before(CacheInterceptor::class)
    fun hospital() {
        // Both ids are read per uncached request, so a cached response keeps whatever ids were
        // current when it was built.
        val yiYuanJieShaoArticleId = SysConfig.yiYuanJieShaoArticleId
        val jiuYiZhiNanCategoryId = SysConfig.jiuYiZhiNanCategoryId

        // Banners are enabled rows of position 0, capped at 5 and sorted by sort then id
        // descending. Departments are the 8 lowest ids and doctors the top 4 by sortNo.
        val data = mapOf(
            "banners" to
                Banner.DAO.find(
                    "select * from banner where " +
                            "position=? and enabled=true " +
                            "order by `sort` desc, `id` desc limit ?",
                    0, 5
                ),
            "departments" to
                Department.DAO.find(
                    "select * from department " +
                            "order by id asc limit 8"
                ),
            "doctors" to
                Doctor.DAO.find(
                    "select * from doctor " +
                            "order by sortNo desc, id asc limit 4"
                ),
            "yiYuanJieShaoArticle" to
                Article.DAO.findById(yiYuanJieShaoArticleId)
                    ?.remove("content"),
            "jiuYiZhiNanArticles" to
                Article.DAO.find(
                    "select * from article " +
                            "where " +
                            "categoryId=? limit 2",
                    jiuYiZhiNanCategoryId
                ).map { it.remove("content") }
        )
        renderJson(Ret.ok().setObj(data))
    }


}
