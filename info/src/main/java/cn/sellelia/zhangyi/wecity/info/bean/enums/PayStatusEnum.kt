/*
 * Registration payment states; Jackson serializes each constant as its integer code, from 0 to 7.
 */
package cn.sellelia.zhangyi.wecity.info.bean.enums

import com.fasterxml.jackson.annotation.JsonValue

/** 缴费状态(针对挂号) */
enum class PayStatusEnum(@get:JsonValue val code: Int, val cn: String) {
    UNKNOWING(0, "未知"),
    UNPAID(1, "待支付"),
    PAID(2, "已支付"),
    REFUNDING(3, "退款中"),
    REFUNDED(4, "退款成功"),
    FAIL_PAID(5, "支付失败"),
    FAIL_REFUND(6, "退款失败"),
    /**
     * Code 7 marks a registration that needs no online payment.
     */
    NO_NEED_ONLINE_PAID(7, "无需线上支付")
}
