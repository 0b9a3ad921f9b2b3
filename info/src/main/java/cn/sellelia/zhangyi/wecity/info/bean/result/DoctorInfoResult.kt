package cn.sellelia.zhangyi.wecity.info.bean.result

//医生
class DoctorInfoResult(
        val hospitalId: String,//医院ID
        val departmentId: String,//科室ID
        val doctorId: String,//医生ID
        val doctorName: String,//医生姓名
        val ZCID: String,//职称ID
        val avatar:String,//头像
        val detail:String,//描述
        val goodAt:String//擅长
) {

    /**
     * Default 2 means unknown in the code list.
     */
    var sex:Int = 2//性别 0 男 1 女 2未知

    var no:String = ""//医生工号

    var payPassTime:Int = 0//支付过期时间

    var isTimeReg:Int = 0//是否预约 0:默认 1:是 2:否

    /**
     * Default -1 matches neither listed payment method.
     */
    var payMethod:Int = -1//支付方式 1-医保支付 2微信支付
}
