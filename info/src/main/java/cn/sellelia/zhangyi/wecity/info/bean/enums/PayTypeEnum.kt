/*
 * Payment types; Jackson serializes each constant as its integer code, 0 or 1.
 */
package cn.sellelia.zhangyi.wecity.info.bean.enums

import com.fasterxml.jackson.annotation.JsonValue

/** 支付类型 */
enum class PayTypeEnum(@get:JsonValue val code: Int, val cn: String) {
    SELF_PAY(0, "自费"),
    YI_BAO(1, "医保")
}
