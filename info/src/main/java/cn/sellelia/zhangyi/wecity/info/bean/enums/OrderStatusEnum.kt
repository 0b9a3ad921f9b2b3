/*
 * Order states; Jackson writes each constant as its integer code, for example LOCKED as 5.
 */
package cn.sellelia.zhangyi.wecity.info.bean.enums

import com.fasterxml.jackson.annotation.JsonValue

/** 订单状态 */
enum class OrderStatusEnum(@get:JsonValue val code: Int, val cn: String) {
    /**
     * Codes begin at 2, so JSON never holds 0 or 1 for an order status.
     */
    UNKNOWING(2, "未知"),
    LOCKING(3, "锁号中"),
    LOCKING_FAIL(4, "锁号失败"),
    LOCKED(5, "锁号成功"),
    REGISTERED(6, "挂号成功（锁号成功 + 支付成功）"),
    Release_schedule_Item(7, "释放号源中（取消中）"),
    FAIL_REFUND(8, "已取消"),
    NO_NEED_ONLINE_PAID(9, "取消失败")
}
