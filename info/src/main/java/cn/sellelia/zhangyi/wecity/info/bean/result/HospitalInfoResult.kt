package cn.sellelia.zhangyi.wecity.info.bean.result

//医院
class HospitalInfoResult(
        val hospitalId:String,//医院ID
        val hospitalName:String,//医院名称
        val cityCode:String,//城市编码
        val areaCode:String,//区域编码
        val address:String,//地址
        val geo:String,//定位
        val logo:String,//logo
        val hospitalLevel:Int,//医院等级 1:三级甲等 2:三级乙等 3:二级甲等 4:二级乙等
        val hospitalType:Int//医院类别 0-不详 1:内科 2:外科 3:五官科 4:心血管科 5:皮肤科 6:妇产科 7:精神科 8:传染性疾病科 9:肿瘤科 10:综合科 11:妇幼科 12：老年病科
) {

    /**
     * These properties start at their defaults; only the constructor values are required.
     */
    var hospitalShortName:String = ""//简称
    var detail:String = ""//医院简介
    var tel:String = ""//咨询电话
    var url:String = ""//域名
    var alias:String = ""//别名
    /**
     * Rules and branches default to empty read-only lists, so callers can iterate without a null
     * check.
     */
    var hospitalRules:List<String> = listOf<String>()//规则
    var branches:List<String> = listOf<String>()//分院
    //页容量
    var pageSize:Int = -1
    //页码
    var pageNo:Int = -1
    //支付方式 0：不支持 1：支持 2：就诊卡支付
    var payMethod:Int = 0
    //支付过期时间 预约后付费订单过期时间分钟 -1 表示不需付费
    var payPassTime:Int = -1
    //当日挂号订单支付过期时间分钟：-1 表示不需支付
    var todayPayPassTime:Int = -1
    //就医指南
    var treatGuide:String = ""
    //短信模板
    var smsContent:String = ""
    //是否需办就诊卡 TodoEnum
    @get:JvmName("getIsNeedTreatCard")
    @set:JvmName("setIsNeedTreatCard")
    var isNeedTreatCard:Int = 1
    //支持预约天数
    var letOutDays:Int = -1

}
