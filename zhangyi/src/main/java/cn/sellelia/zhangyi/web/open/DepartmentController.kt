/*
 * Serves departments over GET as JSON. paginate builds a keyword-filtered page query and show
 * loads one row by id. Each action is cached under its own name, keyed by the request parameters.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.kit.setPage
import cn.sellelia.zhangyi.common.model.Department
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret
import com.jfinal.plugin.ehcache.CacheInterceptor
import com.jfinal.plugin.ehcache.CacheName

class DepartmentController : Controller() {
    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_DEPARTMENT_PAGINATE")
    fun paginate(
        @Para("kw") kw: String?,
        @Para("pn") pn: Int?,
        @Para("ps") ps: Int?
    ) {
        // Removes every "--", so "ab--c" becomes "abc"; a null kw becomes "" and selects the
        // unfiltered query below.
        val keyword = (kw ?: "").replace("--".toRegex(), "")
        // A missing pn or ps defaults to page 1 with 10 rows.
        val pageNumber = pn ?: 1
        val pageSize = ps ?: 10
        // select and other are passed separately because JFinal paginate builds its count query
        // from the part after select.
        val select = "select *"
        val other = if (keyword.isBlank()) {
            "from department order by sortNo desc"
        } else {
            "from department where name like ? order by sortNo desc"
        }
        // The keyword is bound as a query parameter, not concatenated into the SQL
        val paras: Array<Any> = if (keyword.isBlank()) emptyArray() else arrayOf("%$keyword%")
        renderJson(Ret.ok().setPage(Department.DAO.paginate(pageNumber, pageSize, select, other, *paras)))
    }

    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_DEPARTMENT_SHOW")
    fun show(@Para("id") id: Int) {
        // An unknown id makes the !! throw, so no ok response is rendered for it.
        val obj: Department = Department.DAO.findById(id)!!
        renderJson(Ret.ok().setObj(obj))
    }
}
