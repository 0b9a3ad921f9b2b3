/*
 * Offers a blocking call that syncs appointment information. One Retrofit proxy is built the first
 * time the object is used. Its OkHttp client runs the signing interceptor and then body-level
 * logging. The caller's thread then waits on the suspend endpoint.
 */
package cn.sellelia.zhangyi.wecity.info.service

import cn.sellelia.zhangyi.wecity.info.bean.request.SyncAppointInfoRequest
import cn.sellelia.zhangyi.wecity.info.bean.result.WeiCityBaseResult
import cn.sellelia.zhangyi.wecity.info.utils.WeiCitySetting
import cn.hutool.log.LogFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

object WeiCityService {

    private val service: WeiCityStanderService

    init {
        val log = LogFactory.get("WeiCityService")
        val logger = object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                log.info(message)
            }
        }
        val httpLoggingInterceptor = HttpLoggingInterceptor(logger)
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val converterFactory = JacksonConverterFactory.create()
        val client = OkHttpClient.Builder()
            .readTimeout(3, TimeUnit.MINUTES)
            .addInterceptor(WeiCityInterceptor())
            .addInterceptor(httpLoggingInterceptor)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(WeiCitySetting.serviceUrl)
            .client(client)
            .addConverterFactory(converterFactory)
            .build()
        service = retrofit.create(WeiCityStanderService::class.java)
    }

    fun syncAppointInfo(request: SyncAppointInfoRequest): WeiCityBaseResult<String> {
        // This blocks the calling thread until the suspend call finishes; any exception from the
        // call reaches the caller.
        return runBlocking(Dispatchers.IO) {
            service.syncAppointInfo(request)
        }
    }
}
