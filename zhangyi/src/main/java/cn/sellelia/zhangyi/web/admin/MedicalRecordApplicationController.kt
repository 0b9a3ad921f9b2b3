/*
 * Admin endpoints for photo requests of medical records: approving, recording the mailing tracking
 * number, and refusing. Approve and refuse follow the same path. Each loads the request by id,
 * finds the patient by the request's jzCardNo, and passes both to the model, whose result is
 * rendered as JSON. Send just hands the id and tracking number to the model and maps its boolean
 * to an ok or fail result.
 */
package cn.sellelia.zhangyi.web.admin

import cn.sellelia.zhangyi.common.model.MedicalRecordApplication
import cn.sellelia.zhangyi.common.model.Patient
import cn.sellelia.zhangyi.web.interceptor.ExceptionInterceptor
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.kit.Ret

/**
 * 处理病历拍照申请
 */
class MedicalRecordApplicationController: Controller() {

    /**
     * 同意病历拍照申请
     */
    @Before(ExceptionInterceptor::class)
    fun handle(@Para("id") id: Int) {
        val mra = MedicalRecordApplication.DAO.findById(id) // 拍照申请
        // The !! throws when no patient matches the card number, so the model's handle is never
        // reached without a patient.
        val patient = Patient.findOneByJzCardNo(mra.jzCardNo)!!
        // The trailing lambda returns an empty list, and the model's result is rendered unchanged.
        renderJson(MedicalRecordApplication.handle(patient, mra) { listOf() })
    }


    /**
     * 记录邮寄单号
     */
    @Before(ExceptionInterceptor::class)
    fun send(@Para("id") id: Int, @Para("expressNo") expressNo: String) {
        // A false result yields a fail Ret whose msg asks the user to retry later.
        if (MedicalRecordApplication.send(id, expressNo))
            renderJson(Ret.ok())
        else
            renderJson(Ret.fail("msg", "操作失败，请稍后重试"))
    }

    /**
     * 拒绝病历拍照申请
     */
    @Before(ExceptionInterceptor::class)
    fun refuse(@Para("id") id: Int, @Para("refuseComment") refuseComment: String) {
        val mra = MedicalRecordApplication.DAO.findById(id) // 拍照申请
        // This is the same lookup as in handle, so a missing patient throws at !! before refuse is
        // called.
        val patient = Patient.findOneByJzCardNo(mra.jzCardNo)!!
        renderJson(MedicalRecordApplication.refuse(patient, mra, refuseComment) { listOf() })
    }

}
