/*
 * Serves doctors over GET as JSON, and each action is cached under its own name. paginate pages
 * all doctors or only one department's. group buckets every doctor by department name and sorts
 * the buckets by Chinese collation. show returns one doctor or a fail message.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.kit.setList
import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.kit.setPage
import cn.sellelia.zhangyi.common.model.Doctor
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret
import com.jfinal.plugin.ehcache.CacheInterceptor
import com.jfinal.plugin.ehcache.CacheName
import java.text.Collator
import java.util.Locale

@Before(GET::class)
class DoctorController : Controller() {
    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_DOCTOR_PAGINATE")
    fun paginate(
        @Para("departmentId") departmentId: Int?,
        @Para("pageNumber", defaultValue = "1") pageNumber: Int,
        @Para("pageSize", defaultValue = "25") pageSize: Int
    ) {
        // A null departmentId selects the unfiltered overload; paging defaults to page 1 with 25
        // rows.
        val page = when (departmentId) {
            null -> Doctor.paginate(pageNumber, pageSize)
            else -> Doctor.paginate(pageNumber, pageSize, departmentId)
        }
        renderJson(Ret.ok().setPage(page))
    }

    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_DOCTOR_GROUP")
    fun group() {
        // The SIMPLIFIED_CHINESE collator orders department names by locale collation rules rather
        // than by String.compareTo's UTF-16 code unit order.
        val collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
        // groupBy keeps each group's doctors in findAll order; only the groups themselves are
        // re-sorted below.
        val list = Doctor.findAll()
            .groupBy { it.departmentName }
            .map { mapOf("department" to it.key, "doctors" to it.value) }
            .sortedWith(object : Comparator<Map<String, Any?>> {
                override fun compare(m1: Map<String, Any?>, m2: Map<String, Any?>): Int {
                    // A null department name is compared as the text "null".
                    return collator.compare(m1["department"].toString(), m2["department"].toString())
                }
            })
        renderJson(Ret.ok().setList(list))
    }

    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_DOCTOR_SHOW")
    fun show(@Para("id") id: Int) {
        val obj: Doctor? = Doctor.DAO.findById(id)
        if (obj != null) {
            renderJson(Ret.ok().setObj(obj))
        } else {
            // An unknown id yields a fail response whose message includes the id, not an
            // exception.
            renderJson(Ret.fail().setMsg("医生不存在[$id]"))
        }
    }


}
