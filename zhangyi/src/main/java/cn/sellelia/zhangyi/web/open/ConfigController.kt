/*
 * Exposes system settings over GET as JSON: index bundles two fixed tijian settings and
 * queryByName returns one setting by name. Neither action is cached, so SysConfig is read on every
 * request.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.model.SysConfig
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret

open class ConfigController : Controller() {

    @Before(GET::class)
    open fun index() {
        renderJson(
            Ret.ok(
                "obj", mapOf(
                    "MaxAvailableTijianDate" to SysConfig.maxAvailableTijianDate,
                    "AvailableTijianTimeRanges" to SysConfig.availableTijianTimeRanges
                )
            )
        )
    }

    @Before(GET::class)
    open fun queryByName(@Para("name") name: String) {
        // Passes "-1" as the default for an unknown name, so the response stays ok.
        renderJson(Ret.ok("obj", SysConfig.getOrDefault(name, "-1")))
    }
}
