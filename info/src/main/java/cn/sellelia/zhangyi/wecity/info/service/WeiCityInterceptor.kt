/*
 * Signs each outgoing request to the partner service. It puts the configured partner id into the
 * URL path, stamps the current time, and adds JSON and Host headers plus an HMAC-SHA256 hex
 * signature of partner id plus timestamp, then passes the rebuilt request on.
 */
package cn.sellelia.zhangyi.wecity.info.service

import cn.sellelia.zhangyi.wecity.info.utils.WeiCitySetting
import cn.hutool.crypto.SecureUtil
import cn.hutool.crypto.digest.HmacAlgorithm
import okhttp3.Interceptor
import okhttp3.Response

class WeiCityInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val timestamp = System.currentTimeMillis()
        // The signed text is partnerId followed by the decimal millisecond value, so "p1" and 42
        // give "p142"; the same timestamp goes into the header so the two match.
        val signature = hmac.digestHex(WeiCitySetting.partnerId + timestamp)
        // The endpoint paths carry a PARTNER_ID placeholder that is filled in here
        val newUrl = request.url().newBuilder(
            request.url().encodedPath().replace("PARTNER_ID", WeiCitySetting.partnerId),
        )!!.build()
        val newRequest = request.newBuilder()
            .url(newUrl)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Host", WeiCitySetting.serviceHost)
            .header("god-portal-timestamp", "$timestamp")
            .header("god-portal-signature", signature)
            .build()

        return chain.proceed(newRequest)
    }

    companion object {
        /**
         * The key is read once, when the companion is first initialised, so later changes to
         * partnerSecret are not picked up.
         */
        private val hmac = SecureUtil.hmac(HmacAlgorithm.HmacSHA256, WeiCitySetting.partnerSecret)
    }
}
