/*
 * GET-only action rendering Dicts.findMinzuList() as JSON in an ok Ret under the key "list".
 */
package cn.sellelia.zhangyi.web.api

import cn.sellelia.zhangyi.common.model.Dicts
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret

class DictController : Controller() {
    @Before(GET::class)
    fun minzu() {
        val minzuList = Dicts.findMinzuList()
        renderJson(Ret.ok("list", minzuList))
    }
}
