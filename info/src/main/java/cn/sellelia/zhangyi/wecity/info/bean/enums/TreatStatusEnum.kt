/*
 * Visit states; Jackson writes each constant as its integer code, ranging from -2 to 5.
 */
package cn.sellelia.zhangyi.wecity.info.bean.enums

import com.fasterxml.jackson.annotation.JsonValue

/** 就诊状态 */
enum class TreatStatusEnum(@get:JsonValue val code: Int, val cn: String) {
    /**
     * The negative codes carry the failed and cancelled labels.
     */
    FAIL(-2, "预约失败"),
    UNPAID(-1, "已取消"),
    PAID(0, "未知"),
    REFUNDING(1, "未取号"),
    REFUNDED(2, "已取号"),
    FAIL_PAID(3, "已签到"),
    FAIL_REFUND(4, "已就诊"),
    NO_NEED_ONLINE_PAID(5, "已爽约")
}
