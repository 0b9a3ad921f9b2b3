/*
 * Models a request to have medical records mailed and moves it through its statuses. A new request
 * starts waiting, and staff can accept or refuse it only while it waits. Only an accepted request
 * can later be marked sent with an express number. Accept and refuse share one path that checks
 * the status, saves and then notifies. cancel and send write the status without that path. The two
 * sendMessage methods pass a subscribe message to WxServices for the stored openid, keyed by the
 * application id.
 */
package cn.sellelia.zhangyi.common.model

import cn.binarywang.wx.miniapp.bean.WxMaSubscribeMessage
import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.weixin.WxServices
import com.jfinal.kit.Ret
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import java.util.Date

/**
 * 订阅消息的数据项
 */
typealias WxMaSubscribeData = List<WxMaSubscribeMessage.Data>

/**
 * 病历邮寄申请
 */
class MedicalRecordApplication : Model<MedicalRecordApplication> {

    // The status column holds the code, not the enum name; description is display text.
    enum class Status(val code: Int, val description: String) {
        WAITING(0, "待受理"),
        ACCEPTED(1, "已受理"),
        REFUSED(2, "已拒绝"),
        SENT(3, "已邮寄"),
        CANCELED(4, "已取消"),
    }

    var id: Int
        get() = getInt("id")
        set(value) { set("id", value) }

    var jzCardNo: String
        get() = getStr("jzCardNo")
        set(value) { set("jzCardNo", value) }

    /**
     * 接收订阅消息的小程序openid
     */
    var openid: String
        get() = getStr("openid")
        set(value) { set("openid", value) }

    /**
     * [Status]
     */
    var status: Int
        get() = getInt("status")
        set(value) { set("status", value) }

    // The constructor leaves it unset. refuse fills it in before the status check, so it is saved
    // only when the refusal goes through.
    var refuseComment: String?
        get() = getStr("refuseComment")
        set(value) { set("refuseComment", value) }

    // Set when the application is created and on each change made by cancel and decide; send
    // writes it in SQL instead.
    var updateTime: Date
        get() = getDate("updateTime")
        set(value) { set("updateTime", value) }

    constructor() : super()

    // Builds a waiting application from the patient's card number, openid, name and inpatient
    // number plus the three ID-card attachment names. createTime and updateTime come from two
    // separate Date() calls, so they can differ by a millisecond.
    constructor(patient: Patient, idCardNo: String, remark: String, idCardFrontName: String, idCardBackName: String,
                idCardHandName: String, printScopeOne: String, printScopeTwo: String) : this() {
        this.jzCardNo = patient.jzCardNo
        this.openid = patient.openid
        set("patientName", patient.name)
        set("zhuyuanNo", patient.zhuyuanNo)
        set("idCardNo", idCardNo)
        set("remark", remark)
        set("idCardFrontName", idCardFrontName)
        set("idCardBackName", idCardBackName)
        set("idCardHandName", idCardHandName)
        set("printScopeOne", printScopeOne)
        set("printScopeTwo", printScopeTwo)
        this.status = Status.WAITING.code
        set("createTime", Date())
        this.updateTime = Date()
    }

    // A null builder sends an empty data list. The application id goes as a string, which the
    // staff test finds as companionId on the recorded message.
    fun sendMessageForAccept(buildWxMaSubscribeData: ((MedicalRecordApplication) -> WxMaSubscribeData)?) {
        WxServices.sendSubscribeMessage(WxServices.bingliAcceptMessageId, WxServices.bingliAcceptMessagePage,
                buildWxMaSubscribeData?.invoke(this) ?: listOf(), openid, id.toString())
    }

    // Works like the accept notice but uses the reject template and page.
    fun sendMessageForReject(buildWxMaSubscribeData: ((MedicalRecordApplication) -> WxMaSubscribeData)?) {
        WxServices.sendSubscribeMessage(WxServices.bingliRejectMessageId, WxServices.bingliRejectMessagePage,
                buildWxMaSubscribeData?.invoke(this) ?: listOf(), openid, id.toString())
    }

    companion object {
        const val TABLE = "medical_record_application"

        val DAO: MedicalRecordApplication = MedicalRecordApplication().use("main").dao()

        /**
         * Pages one card number's applications, newest id first; in JFinal, pageNumber starts at
         * 1.
         */
        fun paginate(jzCardNo: String, pageNumber: Int, pageSize: Int): Page<MedicalRecordApplication> {
            return DAO.paginate(pageNumber, pageSize, "select *", "from `$TABLE` WHERE `jzCardNo`=? order by id desc", jzCardNo)
        }

        /**
         * Marks the application canceled and saves it without looking at its current status, so
         * ownership and waiting checks are left to callers; returns update()'s result.
         */
        fun cancel(application: MedicalRecordApplication): Boolean {
            application.status = Status.CANCELED.code
            application.updateTime = Date()
            return application.update()
        }

        /**
         * 记录已受理申请的邮寄单号
         */
        fun send(id: Int, expressNo: String): Boolean {
            // The status=ACCEPTED condition means waiting, refused, sent or canceled rows and
            // unknown ids change nothing, so the result is false. The staff test shows this when
            // it sends a refused application.
            return Db.use("main").update("update `$TABLE` set `expressNo`=?, `status`=?, `updateTime`=? where `id`=? and `status`=?",
                    expressNo, Status.SENT.code, Date(), id, Status.ACCEPTED.code) > 0
        }

        /**
         * 受理待受理的申请，并向患者发送受理通知
         */
        fun handle(patient: Patient, application: MedicalRecordApplication,
                   buildWxMaSubscribeData: ((MedicalRecordApplication) -> WxMaSubscribeData)?): Ret =
            decide(patient, application, Status.ACCEPTED, "受理") { handle(it, buildWxMaSubscribeData) }

        /**
         * 拒绝待受理的申请，并向患者发送拒绝通知
         */
        fun refuse(patient: Patient, application: MedicalRecordApplication, refuseComment: String,
                   buildWxMaSubscribeData: ((MedicalRecordApplication) -> WxMaSubscribeData)?): Ret {
            application.refuseComment = refuseComment
            return decide(patient, application, Status.REFUSED, "拒绝") { refuse(it, buildWxMaSubscribeData) }
        }

        /**
         * 只有待受理的申请才能受理或拒绝；保存后通知的是按就诊卡号找到的患者
         */
        private fun decide(patient: Patient, application: MedicalRecordApplication, status: Status, action: String,
                           notify: (MedicalRecordApplication) -> Unit): Ret {
            // Any status other than WAITING fails before the row is saved. For example, refusing
            // an already refused application gives 只能拒绝待受理状态的病历申请记录.
            if (application.status != Status.WAITING.code) {
                return Ret.fail().setMsg("只能${action}待受理状态的病历申请记录")
            }
            application.status = status.code
            // The openid is replaced with the given patient's current one, so the notice can go to
            // a different openid than the one stored at creation.
            application.openid = patient.openid
            application.updateTime = Date()
            // A failed save returns before notify, so no notice goes out for an unsaved change.
            if (!application.update()) {
                return Ret.fail().setMsg("操作失败，请稍后再试")
            }
            notify(application)
            // The saved application is returned under obj, which the route tests read back.
            return Ret.ok("obj", application)
        }
    }
}
