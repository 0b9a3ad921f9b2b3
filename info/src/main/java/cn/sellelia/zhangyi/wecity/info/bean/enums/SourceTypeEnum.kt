/*
 * Visit time slots, serialized to JSON as their string codes rather than constant names.
 */
package cn.sellelia.zhangyi.wecity.info.bean.enums

import com.fasterxml.jackson.annotation.JsonValue

/** 就诊时段 */
enum class SourceTypeEnum(@get:JsonValue val code: String, val cn: String) {
    NIGHT("0", "晚上"),
    MORNING("1", "上午"),
    AFTERNOON("2", "下午"),
    ALL_DAY("3", "全天"),
    /**
     * OTHER takes "5"; no constant here uses "4".
     */
    OTHER("5", "其他")
}
