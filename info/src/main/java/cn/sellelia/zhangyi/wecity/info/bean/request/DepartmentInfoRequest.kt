/*
 * Mutable department query parameters, flattened by toMap into a map keyed by property name.
 */
package cn.sellelia.zhangyi.wecity.info.bean.request

class DepartmentInfoRequest {

    var hospitalId = ""                 //院区id

    var branchHospitalId = ""           //分院Id

    var departmentId = ""               //科室Id

    /**
     * An Int flag; toMap passes it through unchanged.
     */
    var isAll = 0                       //获取全部科室

    /**
     * Builds a new read-only map on each call, always holding all four keys whatever their values.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "hospitalId" to hospitalId,
            "branchHospitalId" to branchHospitalId,
            "departmentId" to departmentId,
            "isAll" to isAll
        )
    }
}
