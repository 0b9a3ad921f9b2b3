/*
 * Checks the /open/tencent department and doctor listings, an appointment sync through
 * WeiCityService, and the WxServices official-account OAuth2 helpers, all against the running test
 * app. The listing responses carry rsp, count and message fields.
 */
package cn.sellelia.zhangyi

import cn.hutool.json.JSONObject
import cn.sellelia.zhangyi.TestApp.get
import cn.sellelia.zhangyi.TestApp.insert
import cn.sellelia.zhangyi.common.model.SysConfig
import cn.sellelia.zhangyi.common.weixin.WxServices
import cn.sellelia.zhangyi.wecity.info.bean.enums.CardTypeEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.OrderStatusEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.SourceTypeEnum
import cn.sellelia.zhangyi.wecity.info.bean.enums.TreatStatusEnum
import cn.sellelia.zhangyi.wecity.info.bean.request.SyncAppointInfoRequest
import cn.sellelia.zhangyi.wecity.info.service.WeiCityService
import com.fasterxml.jackson.databind.ObjectMapper
import com.jfinal.plugin.activerecord.Db
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Date

class WeCityJobsTest {

    /**
     * Touching TestApp starts the app and builds the database first, because these tests call Db,
     * WeiCityService and WxServices directly, not only through TestApp helpers.
     */
    init {
        TestApp
    }

    @Test
    fun departments() {
        listOf("K01" to "内科门诊", "K02" to "出院结算", "K03" to "体检中心", "K04" to "儿科门诊").forEach {
            Db.use("main").update("insert into subject(code, name, sortNo) values(?, ?, 0)", it.first, it.second)
        }
        insert("sys_config", "key" to "LeaveHospitalKeshi", "value" to "出院结算")
        insert("sys_config", "key" to "ExcludedPaibanKeshi", "value" to "体检中心")
        // Naming 出院结算 and 体检中心 in these two settings removes them from the list, leaving two of
        // the four subjects.
        SysConfig.load()
        val all = get("/open/tencent/departments?hospitalId=H1")
        val names = all.getJSONArray("rsp").map { (it as JSONObject).getStr("departmentName") }
        assertEquals(listOf("内科门诊", "儿科门诊"), names)
        assertEquals(2, all.getInt("count"))
        assertEquals("查询成功", all.getStr("message"))
        // departmentId narrows the list to one subject by code, and hospitalId is echoed back in
        // each item.
        val one = get("/open/tencent/departments?hospitalId=H1&departmentId=K04")
        assertEquals(1, one.getInt("count"))
        assertEquals("H1", one.getJSONArray("rsp").getJSONObject(0).getStr("hospitalId"))
    }

    @Test
    fun doctors() {
        val first = insert("doctor", "departmentId" to 71, "departmentName" to "皮肤科", "name" to "钱医生", "title" to "主任医师",
            "photo" to "a.png", "intro" to "从医三十年", "expertise" to "湿疹", "sortNo" to 2)
        val second = insert("doctor", "departmentId" to 71, "departmentName" to "皮肤科", "name" to "孙医生", "title" to "主治医师", "sortNo" to 1)
        insert("doctor", "departmentId" to 72, "departmentName" to "口腔科", "name" to "周医生", "title" to "医师", "photo" to "", "intro" to "", "expertise" to "")
        val all = get("/open/tencent/doctors?hospitalId=H1&departmentId=71")
        assertEquals(2, all.getInt("count"))
        // Higher sortNo comes first (钱医生 with 2 before 孙医生 with 1); department 72 is excluded.
        assertEquals(listOf("钱医生", "孙医生"), all.getJSONArray("rsp").map { (it as JSONObject).getStr("doctorName") })
        val one = get("/open/tencent/doctors?hospitalId=H1&departmentId=71&doctorId=$first").getJSONArray("rsp")
        assertEquals(1, one.size)
        // The expected values show that these fields come from the doctor's id, title, photo,
        // intro, expertise and departmentId columns.
        val fields = listOf("doctorId", "zCID", "avatar", "detail", "goodAt", "departmentId")
        val doctor = one.getJSONObject(0)
        assertEquals(listOf("$first", "主任医师", "a.png", "从医三十年", "湿疹", "71"), fields.map { doctor.getStr(it) })
        val blank = get("/open/tencent/doctors?hospitalId=H1&departmentId=71&doctorId=$second").getJSONArray("rsp").getJSONObject(0)
        // Columns left out of the insert come back as empty strings.
        assertEquals(listOf("$second", "主治医师", "", "", "", "71"), fields.map { blank.getStr(it) })
    }

    @Test
    fun syncAppointInfo() {
        val request = SyncAppointInfoRequest("A-1001", "B-1", "71", "皮肤科", "1", "钱医生", SourceTypeEnum.MORNING, Date(), "08:00", "08:30",
            TreatStatusEnum.REFUNDING, OrderStatusEnum.REGISTERED, "张三", "13800000000", "1990-03-07", CardTypeEnum.SFZ, Date(), "TH-1")
        // A code of 0 counts as success, and rsp echoes the appointment id A-1001.
        val result = WeiCityService.syncAppointInfo(request)
        assertEquals(0, result.code, result.message)
        assertEquals("A-1001", result.rsp)
        // The body as the converter factory's plain Jackson mapper writes it.
        assertTrue(ObjectMapper().writeValueAsString(request).contains("\"isCancelable\":\"2\""))
    }

    @Test
    fun mpOAuth2() {
        val url = WxServices.getMpOAuth2AuthorizationUrl("https://example.org/back", state = "s1")
        // The authorization URL carries the configured appid, the snsapi_base scope and the given
        // state.
        assertTrue(url.contains("appid=wx0000000000000002") && url.contains("scope=snsapi_base") && url.contains("state=s1"), url)
        val token = WxServices.getMpOAuth2AccessToken("oauth-code-1")!!
        // Exchanging the same code twice yields the same openId.
        assertEquals(WxServices.getMpOAuth2AccessToken("oauth-code-1")!!.openId, token.openId)
        assertTrue(token.accessToken.isNotBlank())
        // An invalid code returns null rather than throwing.
        assertNull(WxServices.getMpOAuth2AccessToken("bad!"))
    }
}
