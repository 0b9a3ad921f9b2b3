package cn.sellelia.zhangyi.wecity.info.bean.result

//科室信息
data class DepartmentInfoResult(
        val hospitalId: String,//医院ID
        val departmentId: String,//科室ID
        val departmentName: String

) {
    /**
     * Properties outside the constructor are left out of equals, hashCode, toString and copy.
     */
    var parentId: String = ""//上级科室ID

    var departmentShortName: String = ""//科室简称

    var detail: String = ""//医院简介

    var tel: String = ""//咨询电话

    /**
     * isToday, leftNum and totalDoctorCount default to -1, unlike payMethod's 0.
     */
    var isToday: Int = -1//是否支持当日预约

    var leftNum: Int = -1//剩余预约数

    var treatLimit: String = ""//就诊限制

    var totalDoctorCount: Int = -1//总号数

    var sourceBeginTime:String = ""//开始预约时间

    var departmentRule:String = ""//科室规则
    //页容量
    var pageSize:Int = -1
    //页码
    var pageNo:Int = -1
    //支付方式 0：不支持 1：支持 2：就诊卡支付
    var payMethod:Int = 0
    //支付过期时间 预约后付费订单过期时间分钟 -1 表示不需付费
    var payPassTime:Int = -1
    //挂号必读
    var notice: String = ""
}
