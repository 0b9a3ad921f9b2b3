/*
 * Answers two lookups for an outside caller, the department list and the doctor list, both read
 * from the local model layer. Each action maps its rows into result beans that carry the caller's
 * hospitalId unchanged, wraps them in WeiCityBaseResult with count and message filled in, and
 * renders that as JSON. The two actions share no state and can be called in any order.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.model.Doctor
import cn.sellelia.zhangyi.common.model.Subject
import cn.sellelia.zhangyi.common.model.SysConfig
import cn.sellelia.zhangyi.wecity.info.bean.result.DepartmentInfoResult
import cn.sellelia.zhangyi.wecity.info.bean.result.DoctorInfoResult
import cn.sellelia.zhangyi.wecity.info.bean.result.WeiCityBaseResult
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET

class TencentController : Controller() {

    @Before(GET::class)
    fun departments(@Para("hospitalId") hospitalId: String,
                    @Para("branchHospitalId") branchHospitalId: String?,
                    @Para("departmentId") departmentId: String?,
                    @Para(value = "isAll", defaultValue = "0") isAll: Int) {
        val excludedPaibanKeshi = SysConfig.excludedPaibanKeshi
        val leaveHospitalKeshi = SysConfig.getLeaveHospitalKeshi()
        val subjects = Subject.DAO.findAll()
        // Excluded schedule departments are dropped only when a leave-hospital department is
        // configured; with a blank setting, both lists are left in place.
        if (!leaveHospitalKeshi.isNullOrBlank()) {
            subjects.removeIf { it.name == leaveHospitalKeshi || excludedPaibanKeshi.contains(it.name) }
        }
        // A departmentId narrows the list to that one code; if no code matches, the reply is an
        // empty list with count 0.
        if (departmentId != null) {
            subjects.removeIf { it.code != departmentId }
        }
        val results = arrayListOf<DepartmentInfoResult>()
        subjects.forEach {
            results.add(DepartmentInfoResult(hospitalId, it.code, it.name))
        }
        val result = WeiCityBaseResult<List<DepartmentInfoResult>>(results)
        // Count follows the list size, so three remaining subjects give count 3.
        result.count = results.size
        result.message = "查询成功"
        renderJson(result)
    }

    /**
     * Unlike departments, departmentId is required here and has no GET restriction.
     */
    fun doctors(@Para("hospitalId") hospitalId: String,
                @Para("departmentId") departmentId: String,
                @Para("doctorId") doctorId: String?,
                @Para("branchHospitalId") branchHospitalId: String?) {
        // Only the given doctor when doctorId is present.
        val doctors = Doctor.findList("departmentId", departmentId).filter { doctorId == null || it.id.toString() == doctorId }
        val results = doctors.map {
            DoctorInfoResult(hospitalId, departmentId, it.id.toString(), it.name, it.title, it.photo, it.intro, it.expertise)
        }
        val result = WeiCityBaseResult<List<DoctorInfoResult>>(results)
        result.count = results.size
        result.message = "查询成功"
        renderJson(result)
    }
}
