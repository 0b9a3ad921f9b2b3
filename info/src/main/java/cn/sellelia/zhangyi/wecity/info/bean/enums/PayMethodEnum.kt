/*
 * Order payment methods, written to JSON as 0 for offline or 1 for online.
 */
package cn.sellelia.zhangyi.wecity.info.bean.enums

import com.fasterxml.jackson.annotation.JsonValue

/** 支付方式(针对订单) */
enum class PayMethodEnum(@get:JsonValue val code: Int, val cn: String) {
    OFFLINE(0, "线下支付"),
    ONLINE(1, "线上支付")
}
