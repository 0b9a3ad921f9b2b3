/*
 * Handles a patient's mail-out medical record applications: paging their own records, applying and
 * cancelling. Every action resolves the caller through getCurrentPatient and matches records by
 * its jzCardNo. The public actions only read parameters and render JSON. The checks live in the
 * private doApply and doCancel, which return a failed Ret with a msg at the first rule broken.
 */
package cn.sellelia.zhangyi.web.api

import cn.sellelia.zhangyi.common.model.Attachment
import cn.sellelia.zhangyi.common.model.MedicalRecordApplication
import cn.sellelia.zhangyi.web.interceptor.getCurrentPatient
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.core.NotAction
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET
import com.jfinal.ext.interceptor.POST
import com.jfinal.kit.Ret

/**
 * 病历申请
 */
class MedicalRecordApplicationController : Controller() {
    @Before(GET::class)
    fun paginate(@Para(value = "pageNumber", defaultValue = "1") pageNumber: Int,
                 @Para(value = "pageSize", defaultValue = "25") pageSize: Int) {
        // Only the current patient's applications are paged; pageNumber defaults to 1 and pageSize
        // to 25.
        val patient = getCurrentPatient()
        val page = MedicalRecordApplication.paginate(patient.jzCardNo, pageNumber, pageSize)
        renderJson(Ret.ok("page", page))
    }

    @Before(POST::class)
    fun apply(@Para("remark") remark: String?, @Para("idCardNo") idCardNo: String,
              @Para("idCardFrontAttachmentId") idCardFrontAttachmentId: Int,
              @Para("idCardBackAttachmentId") idCardBackAttachmentId: Int,
              @Para("idCardHandAttachmentId") idCardHandAttachmentId: Int,
              @Para("printScopeOne") printScopeOne: String,
              @Para("printScopeTwo") printScopeTwo: String?) {
        // The optional remark and printScopeTwo are turned from null into empty strings before
        // validation.
        renderJson(doApply(remark ?: "", idCardNo, idCardFrontAttachmentId, idCardBackAttachmentId, idCardHandAttachmentId,
                printScopeOne, printScopeTwo ?: ""))
    }

    @Before(POST::class)
    fun cancel(@Para("id") id: Int) {
        renderJson(doCancel(id))
    }

    @NotAction
    private fun doApply(remark: String, idCardNo: String, idCardFrontAttachmentId: Int, idCardBackAttachmentId: Int,
                        idCardHandAttachmentId: Int, printScopeOne: String, printScopeTwo: String): Ret {
        val patient = getCurrentPatient()
        // Applying requires a hospitalisation number, so a blank zhuyuanNo stops here before any
        // attachment lookup.
        if (patient.zhuyuanNo.isBlank()) {
            return Ret.fail("msg", "只有住院患者才能申请邮寄病例服务，请绑定住院号后重试")
        }
        // Attachments are checked front, back, then hand, so only the first missing id is
        // reported.
        val idCardFrontAttachment = Attachment.DAO.findById(idCardFrontAttachmentId)
                ?: return Ret.fail("msg", "身份证正面附件不存在【${idCardFrontAttachmentId}】")
        val idCardBackAttachment = Attachment.DAO.findById(idCardBackAttachmentId)
                ?: return Ret.fail("msg", "身份证背面附件不存在[$idCardBackAttachmentId]")
        val idCardHandAttachment = Attachment.DAO.findById(idCardHandAttachmentId)
                ?: return Ret.fail("msg", "手持身份证附件不存在[$idCardHandAttachmentId]")
        // All three uploads must come from this patient's jzCardNo; a single mismatch rejects the
        // whole application.
        if (idCardFrontAttachment.uploaderCardNo != patient.jzCardNo ||
                idCardBackAttachment.uploaderCardNo != patient.jzCardNo ||
                idCardHandAttachment.uploaderCardNo != patient.jzCardNo) {
            return Ret.fail("msg", "不能使用其他患者上传的证件")
        }
        // The application stores the attachments' names, not their ids.
        val medicalRecordApplication = MedicalRecordApplication(patient, idCardNo, remark, idCardFrontAttachment.name,
                idCardBackAttachment.name, idCardHandAttachment.name, printScopeOne, printScopeTwo)
        return if (medicalRecordApplication.save()) Ret.ok("obj", medicalRecordApplication) else Ret.fail("msg", "操作失败，请稍后再试")
    }

    @NotAction
    private fun doCancel(id: Int): Ret {
        val application = MedicalRecordApplication.DAO.findById(id)
                ?: return Ret.fail("msg", "要取消的病历申请记录不存在【${id}】")
        // Checks run as existence, then WAITING status, then ownership, so only a waiting record
        // owned by the caller reaches cancel.
        if (application.status != MedicalRecordApplication.Status.WAITING.code) {
            return Ret.fail("msg", "只能取消待受理状态的病历申请记录")
        }
        val patient = getCurrentPatient()
        if (application.jzCardNo != patient.jzCardNo) {
            return Ret.fail("msg", "只能取消本人的病历申请记录")
        }
        // On success, the same application instance is returned under obj.
        return if (MedicalRecordApplication.cancel(application)) Ret.ok("obj", application) else Ret.fail("msg", "操作失败，请稍后再试")
    }
}
