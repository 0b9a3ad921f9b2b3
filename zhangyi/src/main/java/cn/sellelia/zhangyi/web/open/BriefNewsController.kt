/*
 * Returns every brief news row with state 1 as a JSON list, ordered by sort value; there is no
 * cache, so each request queries the table.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.model.BriefNews
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret

@Before(GET::class)
class BriefNewsController : Controller() {

    fun index() {

        // Rows with equal sort fall back to id descending, so the higher id comes first.
        val briefNewsList = BriefNews.DAO
            .find(
                "select * " +
                        "from brief_news " +
                        "where state=1 " +
                        "order by sort desc, id desc"
            )
        renderJson(Ret.ok("list", briefNewsList))
    }

}
