/*
 * Declares the single POST endpoint: the PARTNER_ID segment is a literal that WeiCityInterceptor
 * replaces, and Jackson converts the body.
 */
package cn.sellelia.zhangyi.wecity.info.service

import cn.sellelia.zhangyi.wecity.info.bean.request.SyncAppointInfoRequest
import cn.sellelia.zhangyi.wecity.info.bean.result.WeiCityBaseResult
import retrofit2.http.Body
import retrofit2.http.POST

interface WeiCityStanderService {

    @POST("/api/guahao/syncAppointInfo/PARTNER_ID")
    suspend fun syncAppointInfo(@Body request: SyncAppointInfoRequest): WeiCityBaseResult<String>
}
