/*
 * Turns Chinese text into pinyin with Hutool, as initials or full spelling, joined with no
 * separator.
 */
package cn.sellelia.zhangyi.common.kit

import cn.hutool.extra.pinyin.PinyinUtil

object PinyinKit {
    /**
     * 拼音首字母，如：内科 -> nk
     */
    fun toFirstPinyin(s: String): String = PinyinUtil.getFirstLetter(s, "")

    /**
     * 全拼，如：内科 -> neike
     */
    fun toFullPinyin(s: String): String = PinyinUtil.getPinyin(s, "")
}
