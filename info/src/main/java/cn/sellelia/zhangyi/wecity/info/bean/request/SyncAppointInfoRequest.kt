/*
 * Describes one appointment booking as a Jackson-mapped request body that adds to the fields of
 * WeiCityBaseRequest. Constructor parameters are required and non-null: doctor and department,
 * schedule slot, patient identity, order and treatment status. Properties in the class body carry
 * defaults, so callers set only the ones they know after building the object. Status and type
 * codes are held as enums. The two Date fields are bound as formatted strings in GMT+8, not as
 * timestamps.
 */
package cn.sellelia.zhangyi.wecity.info.bean.request

import cn.sellelia.zhangyi.wecity.info.bean.enums.CardTypeEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.OrderStatusEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.PayMethodEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.PayStatusEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.PayTypeEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.SourceTypeEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.TreatStatusEnum

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class SyncAppointInfoRequest(

    /**
     * 预约单id（院区用于唯一标识预约挂号的编码）
     */
    val appointId: String,

    /**
     * 绿通id
     */
    val bookingNo: String,

    /**
     * 所在科室ID
     */
    val departmentId: String,

    /**
     * 所在科室名称,用于前端显示
     */
    val departmentName: String,

    /**
     * 医生id
     */
    val doctorId: String,

    /**
     * 医生姓名
     */
    val doctorName: String,

    /**
     * 号源分类(0:普通门诊，1:专家门诊，2:名医门诊,由医院返回)
     */
    val sourceType: SourceTypeEnum,

    /**
     * 出诊日期
     */
    @get:JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "GMT+8")
    val treatDate: Date,

    /**
     * 开始时间（格式 HH:mm）
     */
    val sourceBeginTime: String,

    /**
     * 结束时间（格式 HH:mm）
     */
    val sourceEndTime: String,

    /**
     * 就诊状态(0:未就诊，1:已就诊)
     */
    var treatStatus: TreatStatusEnum,

    /**
     * 订单状态(1:预约成功，2:超时取消，3:停号退号，4:医院取消，5:取号待缴费（已签到），6:缴费成功(取号成功),99:其他状态)
     */
    var orderStatus: OrderStatusEnum,

    /**
     * 预约用户名称
     */
    val userName: String,

    /**
     * 预约用户手机号
     */
    val userPhone: String,

    /**
     * 预约用户生日 儿童必填
     */
    val userBirthday: String,

    /**
     * 预约用户证件类型
     * 证件类型（0居民身份证 1港澳往来大陆通行证 2台湾居民往来大陆通行证 3中国护照 4港澳居住证 5台湾居住证 6中华人民共和国港澳居民居住证）
     */
    val userCardType: CardTypeEnum,

    /**
     * 预约时间(用户在小程序预约时间，非下单时间)
     */
    @get:JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    val orderTime: Date,

    @get:JsonProperty(value = "ThRegisterId")
    var thRegisterId: String,

    ) : WeiCityBaseRequest() {
    /**
     * 支付状态(1:已支付，2:未支付，3:已退款)
     */
    var payStatus: PayStatusEnum = PayStatusEnum.NO_NEED_ONLINE_PAID
    /**
     * 支付方式(1:线上，2:线下)
     */
    var payMethod: PayMethodEnum = PayMethodEnum.ONLINE
    /**
     * 医保类型(1:自费，2:医保)
     */
    var payType: PayTypeEnum = PayTypeEnum.SELF_PAY
    /**
     * 排班类型名称 用于前端显示
     */
    var sourceTypeName: String? = ""
    /***
     * 排队号
     */
    var queueNo: String? = ""

    /** 前面等待人数 */
    var waitingCount: String? = ""
    /** 预计候诊时间 */
    var waitingTime: String? = ""
    /**
     * 取号时间 若取号接口本参数必传
     * yyyy-MM-dd HH:mm:ss
     */
    var takeNoTime: String? = ""
    /**
     * 就诊时间
     * yyyy-MM-dd HH:mm:ss
     */
    var visitTime: String? = ""
    /**
     * 是否允许取消预约 1：允许 2：不允许
     */
    @get:JsonProperty("isCancelable")
    var isCancelable : String? = "2"
    /**
     * HIS的取号号码
     */
    var hisTakeNo: String? = ""
    /**
     * 院区名称
     */
    var hospitalName: String? = ""
    /**
     * 订单来源
     */
    var orderSource:  String? = ""
    /**
     * 分院ID
     */
    var branchHospitalId:  String? = ""
    /**
     * 分院名称
     */
    var branchHospitalName:  String? = ""
    /**
     * 就诊人身份证
     */
    var userCardNo:  String? = ""
    /**
     * The three fee fields are non-null Ints that default to 0, not null like the string fields
     * above. An unset fee is therefore sent as 0 and cannot be told apart from a real zero amount.
     */
    var registerFee: Int = 0
    var treatFee: Int = 0
    var reduceFee: Int = 0
    /** 开始时间类型: 1：上午，2：下午，3：晚上 */
    var sourceTimeType: Int = 0
    /** 开始时间类型描述: 1：上午，2：下午，3：晚上 */
    var sourceTimeDesc: String = ""
}
