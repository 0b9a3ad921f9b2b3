/*
 * Identity document types; Jackson serializes each constant as its string code, such as SFZ as
 * "01".
 */
package cn.sellelia.zhangyi.wecity.info.bean.enums

import com.fasterxml.jackson.annotation.JsonValue

/** 证件类型 */
enum class CardTypeEnum(@get:JsonValue val code: String, val cn: String) {
    SFZ("01", "身份证"),
    GAJMZ("02", "港澳居民证"),
    HZ("03", "护照"),
    JRZ("04", "军人证"),
    QT("05", "其他")
}
