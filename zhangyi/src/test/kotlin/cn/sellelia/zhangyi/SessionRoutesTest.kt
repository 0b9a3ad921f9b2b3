/*
 * Checks the /api routes that need a session and a bound patient, and the /admin routes that act
 * on medical record applications. The patient helper logs in and reads the openid that login
 * stored in wxsession. It then inserts an active patient with that openid, which ties the patient
 * to the sid. Each test uses its own login codes and card numbers because the database is shared
 * across the run. The /admin calls send no Authorization header.
 */
package cn.sellelia.zhangyi

import cn.hutool.json.JSONObject
import cn.sellelia.zhangyi.TestApp.awaitRow
import cn.sellelia.zhangyi.TestApp.get
import cn.sellelia.zhangyi.TestApp.insert
import cn.sellelia.zhangyi.TestApp.post
import cn.sellelia.zhangyi.common.model.MedicalRecordApplication.Status
import cn.sellelia.zhangyi.common.model.Patient
import com.jfinal.plugin.activerecord.Db
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionRoutesTest {

    /**
     * Logs in with the code and binds an active patient to the session's openid; answers the sid and the patient id.
     * A null zhuyuanNo leaves the column out of the insert, as an outpatient's row is.
     */
    private fun patient(code: String, jzCardNo: String, zhuyuanNo: String? = "ZY-$jzCardNo"): Pair<String, Int> {
        val sid = post("/open/wx/login", mapOf("code" to code)).getJSONObject("obj").getStr("Authorization")
        val openid = Db.use("main").queryStr("select openid from wxsession where sid=?", sid)
        // The spread passes the filtered pairs to insert as its vararg columns.
        val id = insert("patient", *listOfNotNull("patientId" to "P-$jzCardNo", "jzCardNo" to jzCardNo, zhuyuanNo?.let { "zhuyuanNo" to it },
            "name" to "张三", "mobile" to "13800000000", "openid" to openid, "unionid" to "", "idCardNo" to "110101199003077777",
            "active" to true).toTypedArray())
        return sid to id
    }

    /**
     * Makes three attachments owned by the card number, used in the front, back and hand order
     * that apply expects.
     */
    private fun attachments(jzCardNo: String) = (1..3).map { insert("attachment", "name" to "$jzCardNo-$it.jpg", "uploaderCardNo" to jzCardNo) }

    /**
     * ids[0], ids[1] and ids[2] fill the front, back and hand fields; a null sid sends no header.
     */
    private fun apply(sid: String?, ids: List<Int>): JSONObject = post("/api/medicalRecordApplication/apply", mapOf("idCardNo" to "110101199003077777",
        "idCardFrontAttachmentId" to ids[0], "idCardBackAttachmentId" to ids[1], "idCardHandAttachmentId" to ids[2], "printScopeOne" to "全部"), sid)

    @Test
    fun sessionAndPatientAreRequired() {
        // A missing header and an unknown sid fail with different messages.
        assertEquals("会话无效，请重新登录", get("/api/dict/minzu").getStr("msg"))
        assertEquals("会话过期，请重新登录", get("/api/dict/minzu", "WX:unknown").getStr("msg"))
        val sid = post("/open/wx/login", mapOf("code" to "no-patient-code")).getJSONObject("obj").getStr("Authorization")
        // A valid session with no bound patient returns state PATIENT_MISSED.
        assertEquals("PATIENT_MISSED", get("/api/dict/minzu", sid).getStr("state"))

        // A removed patient is no longer found through the session, though an earlier call cached it.
        val (bound, id) = patient("removed-code", "JZ-RM")
        assertEquals("ok", get("/api/dict/minzu", bound).getStr("state"))
        Patient.DAO.findById(id).remove()
        assertEquals("PATIENT_MISSED", get("/api/dict/minzu", bound).getStr("state"))
    }

    @Test
    fun minzu() {
        val (sid, _) = patient("minzu-code", "JZ-MZ")
        insert("dicts", "value" to "10", "name" to "满族", "object" to "common", "field" to "ethnicity")
        insert("dicts", "value" to "2", "name" to "蒙古族", "object" to "common", "field" to "ethnicity")
        insert("dicts", "value" to "1", "name" to "男", "object" to "common", "field" to "sex")
        val names = get("/api/dict/minzu", sid).getJSONArray("list").map { (it as JSONObject).getStr("name") }
        // Only ethnicity rows are listed, so 男 is absent; 蒙古族 (value 2) comes before 满族 (value
        // 10).
        assertEquals(listOf("蒙古族", "满族"), names)
    }

    @Test
    fun feedback() {
        val (sid, _) = patient("feedback-code", "JZ-FB")
        val (other, _) = patient("feedback-other", "JZ-FB2")
        val content = "挂号页面打不开，".repeat(5)
        assertEquals("ok", post("/api/feedback/submit", mapOf("content" to content, "contact" to "138"), sid).getStr("state"))
        post("/api/feedback/submit", mapOf("title" to "建议", "content" to "增加停车指引"), sid)
        post("/api/feedback/submit", mapOf("title" to "别人的", "content" to "x"), other)
        val titles = get("/api/feedback/list", sid).getJSONArray("list").map { (it as JSONObject).getStr("title") }
        // The content is 40 characters. With no title, the list builds one from its first 30 plus
        // "...". Only this patient's items appear, newest first.
        assertEquals(listOf("建议", content.take(30) + "..."), titles)
        // submit accepts POST only, so a GET returns a message starting 错误的HTTP请求方式.
        assertTrue(get("/api/feedback/submit", sid).getStr("msg").startsWith("错误的HTTP请求方式"))
    }

    @Test
    fun medicalRecordApplication() {
        val (sid, _) = patient("mra-code", "JZ-MRA")
        val (other, _) = patient("mra-other", "JZ-MRB")
        val mine = attachments("JZ-MRA")
        val theirs = attachments("JZ-MRB")
        // Without a session the request fails before any attachment check.
        assertEquals("会话无效，请重新登录", apply(null, mine).getStr("msg"))
        // Every attachment must come from the applicant's own card number, so mixing in one from
        // JZ-MRB fails.
        assertEquals("不能使用其他患者上传的证件", apply(sid, listOf(mine[0], mine[1], theirs[2])).getStr("msg"))
        // A missing attachment is reported with its slot and its id.
        assertEquals("手持身份证附件不存在[99999]", apply(sid, listOf(mine[0], mine[1], 99999)).getStr("msg"))
        val first = apply(sid, mine).getJSONObject("obj")
        assertEquals(Status.WAITING.code, first.getInt("status"))
        // Applying again with the same attachments creates a second application rather than
        // failing.
        val second = apply(sid, mine).getJSONObject("obj").getInt("id")
        apply(other, theirs)
        val page = get("/api/medicalRecordApplication/paginate", sid).getJSONObject("page")
        // totalRow counts only this patient's two applications, not the one made by other.
        assertEquals(2, page.getInt("totalRow"))
        // Another patient's cancel is refused on ownership.
        assertEquals("只能取消本人的病历申请记录", post("/api/medicalRecordApplication/cancel", mapOf("id" to second), other).getStr("msg"))
        assertEquals(Status.CANCELED.code, post("/api/medicalRecordApplication/cancel", mapOf("id" to second), sid).getJSONObject("obj").getInt("status"))
        assertEquals("ok", get("/admin/medicalRecordApplication/handle?id=${first.getInt("id")}").getStr("state"))
        // Once staff accept it, the first application is no longer waiting and cannot be canceled.
        assertEquals("只能取消待受理状态的病历申请记录", post("/api/medicalRecordApplication/cancel", mapOf("id" to first.getInt("id")), sid).getStr("msg"))
    }

    @Test
    fun noZhuyuanNoMayNotApply() {
        val (sid, _) = patient("mra-menzhen", "JZ-MZH", zhuyuanNo = null)
        // A patient inserted without zhuyuanNo is refused the service.
        assertEquals("只有住院患者才能申请邮寄病例服务，请绑定住院号后重试", apply(sid, attachments("JZ-MZH")).getStr("msg"))
    }

    @Test
    fun staffHandleRefuseAndSend() {
        val (sid, _) = patient("staff-code", "JZ-ST")
        val openid = Db.use("main").queryStr("select openid from wxsession where sid=?", sid)
        val accepted = apply(sid, attachments("JZ-ST")).getJSONObject("obj").getInt("id")
        val refused = apply(sid, attachments("JZ-ST")).getJSONObject("obj").getInt("id")

        // Accepting returns the saved application with status ACCEPTED.
        assertEquals(Status.ACCEPTED.code, get("/admin/medicalRecordApplication/handle?id=$accepted").getJSONObject("obj").getInt("status"))
        // The accept notice is checked by polling, since its row may appear after the response.
        // The row must carry the id as companionId and the patient's openid.
        assertTrue(awaitRow("select count(*) from wx_subscribe_message where type='BingliAccept' and companionId=? and openid=? and sendStatus=0",
            accepted.toString(), openid))
        // send works only on an accepted application and stores the express number.
        assertEquals("ok", get("/admin/medicalRecordApplication/send?id=$accepted&expressNo=SF1001").getStr("state"))
        assertEquals("SF1001", Db.use("main").queryStr("select expressNo from medical_record_application where id=?", accepted))

        // Refusing stores the comment and returns status REFUSED.
        val refuse = get("/admin/medicalRecordApplication/refuse?id=$refused&refuseComment=证件不清晰").getJSONObject("obj")
        assertEquals(Status.REFUSED.code, refuse.getInt("status"))
        assertEquals("证件不清晰", refuse.getStr("refuseComment"))
        assertTrue(awaitRow("select count(*) from wx_subscribe_message where type='BingliReject' and companionId=? and sendStatus=0", refused.toString()))
        // A second refusal fails because the application is no longer waiting.
        assertEquals("只能拒绝待受理状态的病历申请记录", get("/admin/medicalRecordApplication/refuse?id=$refused&refuseComment=again").getStr("msg"))
        // send needs ACCEPTED, so a refused application updates no row and gets this failure
        // message.
        assertEquals("操作失败，请稍后重试", get("/admin/medicalRecordApplication/send?id=$refused&expressNo=SF1002").getStr("msg"))
    }

    @Test
    fun showSid() {
        val (sid, id) = patient("showsid-code", "JZ-SID")
        // Staff can look up the sid that login created, by patient id.
        assertEquals(sid, get("/admin/patient/showSid?id=$id").getStr("obj"))
        assertEquals("患者不存在", get("/admin/patient/showSid?id=99999").getStr("msg"))
    }
}
