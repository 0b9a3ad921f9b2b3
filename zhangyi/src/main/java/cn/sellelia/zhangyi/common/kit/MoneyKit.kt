/*
 * Converts money between fen and yuan through BigDecimal: 1999 fen gives 19.99, and 19.995 yuan
 * rounds half up to 2000 fen.
 */
package cn.sellelia.zhangyi.common.kit

import java.math.BigDecimal
import java.math.RoundingMode

object MoneyKit {
    /**
     * 分转元，保留两位小数
     */
    fun fenToYuan(fen: Int): BigDecimal = BigDecimal(fen).movePointLeft(2)

    /**
     * 元转分，四舍五入到分
     */
    fun yuanToFen(yuan: Double): Int =
        BigDecimal(yuan.toString()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact()
}
