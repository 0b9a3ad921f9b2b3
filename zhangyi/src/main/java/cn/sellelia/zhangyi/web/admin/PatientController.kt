/*
 * Answers a GET-only admin request by resolving a patient id, through that patient's openid, to
 * the sid of its WeChat session, replying with Ret JSON.
 */
package cn.sellelia.zhangyi.web.admin

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.kit.setObj
import cn.sellelia.zhangyi.common.model.Patient
import cn.sellelia.zhangyi.common.model.WxSession
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Ret

/**
 * 患者管理
 */
open class PatientController: Controller() {

    /**
     * 查看患者当前微信会话的 sid
     */
    @Before(GET::class)
    open fun showSid(id: Int) {
        val patient = Patient.DAO.findById(id)
        // A missing patient or session fails with its message.
        patient ?: return renderJson(Ret.fail().setMsg("患者不存在"))
        // The session is matched by the patient's openid, not by the patient id.
        val wxSession = WxSession.findOneByOpenid(patient.openid)
        wxSession ?: return renderJson(Ret.fail().setMsg("会话不存在"))
        // Only the sid string is returned as the object, not the session row.
        renderJson(Ret.ok().setObj(wxSession.sid))
    }
}
