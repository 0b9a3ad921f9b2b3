/*
 * Builds merchant order and refund numbers by putting the service type code before a Hutool
 * snowflake id; refund numbers also keep at most 40 receipt characters.
 */
package cn.sellelia.zhangyi.common.kit

import cn.hutool.core.util.IdUtil

object PaymentKit {
    /**
     * 商户订单号：服务类型编码 + 19位雪花ID，共20位，不超过微信要求的32位
     */
    fun newOrderId(serviceType: ServiceType): String = "${serviceType.code}${IdUtil.getSnowflakeNextIdStr()}"

    /**
     * 商户退款单号：服务类型编码 + HIS收据号 + 19位雪花ID，每次调用都不同，不超过微信要求的64位
     */
    fun newRefundNo(serviceType: ServiceType, hisReceiptNo: String): String =
        "${serviceType.code}${hisReceiptNo.take(40)}${IdUtil.getSnowflakeNextIdStr()}"
}
