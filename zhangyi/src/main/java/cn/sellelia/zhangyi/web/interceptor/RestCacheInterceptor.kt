/*
 * Serves an action's result from an ehcache cache when the action method carries @CacheName, and
 * otherwise runs the action as usual. A cache name (method annotation, then class annotation, then
 * action key) and a key (action key plus URL para and query string) select an entry. On a hit, the
 * stored request attributes are copied back and the saved render is re-created. On a miss, the
 * action runs under a lock for that cache name, and its attributes and render are stored. Methods
 * with @Before(EvictInterceptor) bypass the cache.
 */
package cn.sellelia.zhangyi.web.interceptor

import com.jfinal.aop.Before
import com.jfinal.aop.Interceptor
import com.jfinal.aop.Invocation
import com.jfinal.core.Controller
import com.jfinal.plugin.ehcache.CacheKit
import com.jfinal.plugin.ehcache.CacheName
import com.jfinal.plugin.ehcache.EvictInterceptor
import com.jfinal.plugin.ehcache.RenderInfo
import com.jfinal.render.Render
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 使用jfinal-plugin中的ehcache插件，重写了CacheInterceptor，
 * 只缓存方法上有@CacheName注解的请求，缓存名取自方法或类上的@CacheName，都没有时使用ActionKey作为名字。
 */
open class RestCacheInterceptor : Interceptor {

    companion object {
        // 用于标志 CacheData 中用于存放 render 数据的 key
        private const val renderKey = "_renderKey"

        /**
         * One lock per cache name, shared by all instances; entries are created on demand and
         * never removed here.
         */
        private val lockMap = ConcurrentHashMap<String, ReentrantLock>(512)
    }

    /**
     * The fast path returns an existing lock. If two threads race, putIfAbsent keeps only the
     * first lock stored, so both threads get that one and the loser's new lock is dropped.
     */
    private fun getLock(key: String): ReentrantLock {
        val theLock = lockMap.get(key)
        if (theLock != null)
            return theLock
        val newLock = ReentrantLock()
        val preLock = lockMap.putIfAbsent(key, newLock)
        return preLock ?: newLock
    }

    override fun intercept(inv: Invocation) {
        val controller = inv.controller

        // 方法必需要有@CacheName注解，否则不缓存
        if (inv.method.getAnnotation(CacheName::class.java) == null) {
            inv.invoke()
            return
        }

        // 如果方法上有EvictInterceptor的注解，就表示在进入方法之前会做出一些操作，保证不会拿到缓存信息
        val before = inv.method.getAnnotation(Before::class.java)
        if (before != null) {
            val interceptors = before.value
                    .filter { it == EvictInterceptor::class }
            if (interceptors.isNotEmpty()) {
                inv.invoke()
                return
            }
        }

        val cacheName = buildCacheName(inv, controller)
        val cacheKey = buildCacheKey(inv, controller)

        /**
         * 在构建cacheKey的时候做了特殊处理：在ActionKey之后增加了urlPara和queryString的内容。
         * 这样，一旦在URL中使用了动态参数，就会自动将其添加到缓存的key中，下次访问可以直接使用最对应的缓存结果。
         * 比如<code>/api/wechat/:x/:y</code>地址访问时，会生成x,y两个参数，
         * 这两个参数就会被添加到cacheKey上，下次再次访问时，只有x,y都对应上时才能拿到缓存数据结果
         */
        // 先从缓存中拿数据渲染，如果没拿到就放行去执行真实的请求
        val cacheData = CacheKit.get(cacheName, cacheKey) as Map<String, Any>?
        if (cacheData == null) {
            // The lock is per cache name, not per key, so misses on different keys under the same
            // name also wait for each other.
            val lock = getLock(cacheName)
            lock.withLock {
                // 二次确认是否真的是空的缓存数据，没有就执行然后缓存结果
                val confirmCacheData =
                        CacheKit.get(cacheName, cacheKey) as Map<String, Any>?
                if (confirmCacheData == null) {
                    // cacheAction must come after invoke because it copies what the action just
                    // set; if invoke throws, nothing is cached.
                    inv.invoke()
                    cacheAction(cacheName, cacheKey, controller)
                } else {
                    // Another thread filled the entry while this one waited for the lock, so the
                    // action is not run again.
                    useCacheDataAndRender(confirmCacheData, controller)
                }
            }
        } else {
            useCacheDataAndRender(cacheData, controller)
        }
    }

    /**
     * 方法和类注解中获取缓存的名称信息
     */
    private fun buildCacheName(inv: Invocation, controller: Controller): String {
        val methodCacheName = inv.method.getAnnotation(CacheName::class.java)
        if (methodCacheName != null) {
            return methodCacheName.value
        }
        val classCacheName = controller.javaClass.getAnnotation(CacheName::class.java)
        if (classCacheName != null) {
            return classCacheName.value
        }
        return inv.actionKey
    }

    /**
     * 根据Action构建缓存的key
     */
    private fun buildCacheKey(inv: Invocation, controller: Controller): String {
        // Example: action key "/api/wechat", urlPara "a-b" and query "page=2" give
        // "/api/wechat/a-b?page=2"; without para or query, the key is just "/api/wechat".
        val sb = StringBuilder(inv.actionKey)
        val urlPara = controller.para
        if (urlPara != null) {
            sb.append('/').append(urlPara)
        }
        val queryString = controller.request.queryString
        if (queryString != null) {
            sb.append('?').append(queryString)
        }
        return sb.toString()
    }

    private fun createRenderInfo(render: Render): RenderInfo {
        // 优化空间，比如只缓存JsonRender即可，JspRender与FreeMarkerRender不需要缓存
        return RenderInfo(render)
    }

    /**
     * 缓存执行完的数据内容
     */
    private fun cacheAction(cacheName: String, cacheKey: String, controller: Controller) {
        // 只缓存Attributes 不缓存Parameters, 避免是post提交产生的完整数据缓存，
        // 在CacheInterceptor.buildCacheKey(Invocation)中如果想把某些重要的参数也加入缓存 key，
        // 例如 blogId，则应该自行调用 controller.getPara("blogId") 来获取
        val request = controller.request
        // Copies every request attribute present at this point, including ones set by earlier
        // interceptors, into a new map that becomes the cached value.
        val actionCache = HashMap<String, Any>()
        val attrEnum = request.attributeNames
        while (attrEnum.hasMoreElements()) {
            val key = attrEnum.nextElement()
            val value = request.getAttribute(key)
            actionCache.put(key, value)
        }

        // 显示调用render(...)方法时才会有内容
        controller.render?.let {
            // Stored under renderKey so it travels with the attributes; with no render, no entry
            // is added.
            actionCache[renderKey] = createRenderInfo(it)
        }

        CacheKit.put(cacheName, cacheKey, actionCache)
    }

    /**
     * 使用缓存的数据并且渲染结果
     */
    protected fun useCacheDataAndRender(cacheData: Map<String, Any>?, controller: Controller) {
        // 先把缓存的数据put到request中，供页面使用
        val request = controller.request
        // Every entry, including the one under renderKey, is set as an attribute first.
        for ((key, value) in cacheData!!) {
            request.setAttribute(key, value)
        }
        // 再转走renderKey对应的渲染对象
        request.removeAttribute(renderKey)
        // 方法执行中调用render(...)方法时才会有内容
        val renderInfo = cacheData[renderKey] as RenderInfo?
        renderInfo?.let { controller.render(it.createRender()) }
    }
}
