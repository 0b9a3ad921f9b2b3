package cn.sellelia.zhangyi.common.model

import java.math.BigDecimal
import java.util.Date

/**
 * 病人表
 */

data class MenzhenPatient(
        /**
         * 就诊卡号
         */
        val jzCardNo: String,
        /**
         * 病人ID
         */
        val patientId: String,
        /**
         * 身份证号
         */
        val idCardNo: String,
        /**
         * 姓名
         */
        val name: String,
        /**
         * 出生日期
         */
        val birthday: Date/*出生日期*/,
        /**
         * 性别
         */
        val sex: String = "",/*性别*/
        /**
         * 民族
         */
        val nation: String = "",/*民族*/
        /**
         * 联系电话
         */
        val mobile: String = "",/*联系电话*/
        /**
         * 住址
         */
        val address: String = "",/*住址*/
        /**
         * 婚姻状况
         */
        val maritalStatus: String = "",/*婚姻状况*/
        /**
         * 账户余额
         */
        val balance: BigDecimal? = null,/*账户余额*/
        /**
         * 是否有效
         */
        val valid: Boolean = true,/*是否有效*/
        /**
         * 门特账户余额
         */
        val accBalance: BigDecimal? = null,/*门特账户余额*/
        /**
         * 可用余额
         */
        val availableBalance: BigDecimal? = null,/*可用余额*/
        /**
         * 注册时间
         */
        val registerTime: Date? = null,/*注册时间*/
        /**
         * 全局唯一患者ID
         */
        val empi: String = "",/*全局唯一患者ID*/
        /**
         * 电子居民健康卡号
         */
        val erhcCardNo: String = ""/*电子居民健康卡号*/
)
