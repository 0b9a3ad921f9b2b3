/*
 * Serves public, GET-only article reads: a page of articles optionally narrowed by category, one
 * article as JSON, and one article as a rendered HTML page. Both JSON actions pass through
 * Ehcache's CacheInterceptor and wrap results in Ret using the setPage, setObj and setMsg helpers.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.kit.setPage
import cn.sellelia.zhangyi.common.model.Article
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret
import com.jfinal.plugin.ehcache.CacheInterceptor
import com.jfinal.plugin.ehcache.CacheName

class ArticleController: Controller() {
    /**
     * Cached under CACHE_OPEN_ARTICLE_PAGINATE; CacheInterceptor keys entries by action and
     * request parameters, so each categoryId/page/size combination is cached separately.
     */
    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_ARTICLE_PAGINATE")
    fun paginate(@Para("categoryId") categoryId: Int?,
                 @Para("pageNumber", defaultValue = "1") pageNumber: Int,
                 @Para("pageSize", defaultValue = "25") pageSize: Int) {
        // An absent categoryId arrives as null and is passed unchanged to Article.paginate; absent
        // paging parameters become page 1 of 25.
        val page = Article.paginate(pageNumber, pageSize, categoryId)
        renderJson(Ret.ok().setPage(page))
    }

    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_ARTICLE_SHOW")
    fun show(@Para("id") id: Int) {
        // findById yields null when no row matches, which selects the fail branch.
        val obj: Article? = Article.DAO.findById(id)
        if (obj != null) {
            renderJson(Ret.ok().setObj(obj))
        } else {
            // The failure response carries the requested id in its message.
            renderJson(Ret.fail().setMsg("文章不存在[$id]"))
        }
    }

    /**
     * Renders a server-side template and is not cached, unlike show.
     */
    @Before(GET::class)
    fun view(@Para("id") id: Int) {
        // A missing id ends the action with a 404 before any attribute is set.
        val obj: Article = Article.DAO.findById(id) ?: return renderError(404)
        setAttr("obj", obj)
        // The template reads the article through the "obj" attribute set just above.
        render("/doit/article/detail.html")
    }
}
