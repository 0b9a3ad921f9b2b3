/*
 * Mutable hospital query parameters; unlike DepartmentInfoRequest, it offers no toMap.
 */
package cn.sellelia.zhangyi.wecity.info.bean.request

class HospitalInfoRequest {

    var hospitalId = ""    //院区id

    var cityCode = ""       //城市代码

    var areaCode = ""       //地区代码

}
