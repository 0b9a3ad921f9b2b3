/*
 * Submits and lists feedback keyed by the openid request attribute instead of by a patient: submit
 * saves a Feedback carrying that openid, and list reads entries back by the same openid.
 */
package cn.sellelia.zhangyi.web.api

import cn.sellelia.zhangyi.common.kit.setList
import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.model.Feedback
import cn.sellelia.zhangyi.web.interceptor.PatientInterceptor
import cn.sellelia.zhangyi.web.interceptor.UnionPatientInterceptor
import com.jfinal.aop.Before
import com.jfinal.aop.Clear
import com.jfinal.core.Controller
import com.jfinal.core.NotAction
import com.jfinal.core.paragetter.Para
import com.jfinal.ext.interceptor.GET
import com.jfinal.ext.interceptor.POST
import com.jfinal.kit.Ret

/**
 * The patient interceptors are cleared here, so these actions need only the openid attribute, not
 * a bound patient.
 */
@Clear(PatientInterceptor::class, UnionPatientInterceptor::class)
class FeedbackController : Controller() {
    @NotAction
    private fun getCurrentOpenid() = getAttr<String>("openid")

    @Before(POST::class)
    fun submit(@Para("title") title: String?, @Para("content") content: String, @Para("contact") contact: String?) {
        // The !! throws if no openid attribute was set.
        val openid = getCurrentOpenid()!!
        val feedback = Feedback(title, content, contact ?: "", openid)
        val ret = if (feedback.save()) Ret.ok() else Ret.fail().setMsg("提交失败")
        renderJson(ret)
    }

    @Before(GET::class)
    fun list() {
        val openid = getCurrentOpenid()!!
        val list = Feedback.findListByOpenid(openid)
        val ret = Ret.ok().setList(list)
        renderJson(ret)
    }
}
