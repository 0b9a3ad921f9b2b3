/*
 * Registers table-to-model mappings with a JFinal ActiveRecordPlugin so that each model class
 * reads and writes its table. Call addMapping while configuring the plugin, before it starts, or
 * the models have no table to use.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.ActiveRecordPlugin

object MainMapping {
    /**
     * apply runs every registration on the same plugin instance, and the order of the calls does
     * not matter.
     */
    fun addMapping(arp: ActiveRecordPlugin) {
        arp.apply {

            // 科室
            addMapping("department", Department::class.java)
            // 医生
            addMapping("doctor", Doctor::class.java)
            // 房间
            addMapping("room", Room::class.java)
            // 轮播图
            addMapping("banner", Banner::class.java)
            // 文章
            addMapping("article", Article::class.java)
            // 测验题目
            addMapping("subject", "code", Subject::class.java)
            // 预约用户
            addMapping("patient", Patient::class.java)
            // 系统配置
            addMapping("sys_config", SysConfig::class.java)
            // 微信支付
            addMapping("wxpayment", WxPayment::class.java)
            // 微信退款
            addMapping("wxrefund", WxRefund::class.java)
            // 小程序会话
            addMapping("wxsession", WxSession::class.java)
            // 微信检测
            addMapping("wxcheck", WxCheck::class.java)
            // 意见反馈
            addMapping("feedback", Feedback::class.java)
            // 病历邮寄申请
            addMapping("medical_record_application", MedicalRecordApplication::class.java)
            // 附件
            addMapping("attachment", Attachment::class.java)
            // 订阅消息
            addMapping("wx_subscribe_message", WxSubscribeMessage::class.java)
            // 数据字典
            addMapping("dicts", Dicts::class.java)
            // 简讯
            addMapping("brief_news", BriefNews::class.java)
        }
    }
}
