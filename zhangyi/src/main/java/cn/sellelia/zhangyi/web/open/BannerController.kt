/*
 * Serves a list of banners for one display position as JSON, reading them through
 * Banner.findByPositionAndEnabled and caching each response under CACHE_OPEN_BANNER.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.kit.setList
import cn.sellelia.zhangyi.common.model.Banner
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret
import com.jfinal.plugin.ehcache.CacheInterceptor
import com.jfinal.plugin.ehcache.CacheName

class BannerController : Controller() {

    /**
     * GET only; the cache key includes the request parameters, so each position and limit pair is
     * stored apart, and omitted parameters fall back to position 0 and limit 5.
     */
    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_BANNER")
    fun index(@Para("position", defaultValue = "0") position: Int,
              @Para("limit", defaultValue = "5") limit: Int) {
        val banners = Banner.findByPositionAndEnabled(position, limit)
        renderJson(Ret.ok().setList(banners))
    }
}
