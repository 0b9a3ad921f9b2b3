/*
 * Reads partner credentials and hospital details from weicity.setting and chooses the service host
 * from its debugMode flag. Every property reads the setting again on each access.
 */
package cn.sellelia.zhangyi.wecity.info.utils

import cn.hutool.setting.Setting

object WeiCitySetting {

    private const val PRO_SERVICE_URL = "https://med-biz.wecity.qq.com/"
    private const val PRO_SERVICE_HOST = "med-biz.wecity.qq.com"
    private const val TEST_SERVICE_URL = "https://med-biz-pre.wecity.qq.com/"
    private const val TEST_SERVICE_HOST = "med-biz-pre.wecity.qq.com"

    private const val GOD_PORTAL_PARTNER_ID = "god-portal-partner-id"
    private const val GOD_PORTAL_SIGNATURE = "god-portal-signature"

    private val setting = Setting("weicity.setting")
    /**
     * A missing key counts as true, so the test host is used unless the file turns it off; any
     * value except "true" means false.
     */
    private val debugMode get() = setting["debugMode"]?.toBoolean() ?: true
    /**
     * Throws if partnerId or partnerSecret is absent.
     */
    val partnerId get() = setting["partnerId"]!!
    val partnerSecret get() = setting["partnerSecret"]!!
    val hospitalId get() = setting["hospitalId"] ?: "0"
    val hospitalName get() = setting["hospitalName"] ?: ""
    val serviceHost get() = if (debugMode) TEST_SERVICE_HOST else PRO_SERVICE_HOST
    val serviceUrl get() = "https://$serviceHost/"
}
