package cn.sellelia.zhangyi.common.kit

/**
 * 服务类型，code 保存在 wxpayment 和 wxrefund 的 type 字段中
 */
enum class ServiceType(val code: Int) {
    // 门诊
    MEN_ZHEN(1),
    // 住院
    ZHU_YUAN(2),
    // 诊间缴费
    ZHEN_JIAN(3),
    // 挂号
    GUA_HAO(4),
}
