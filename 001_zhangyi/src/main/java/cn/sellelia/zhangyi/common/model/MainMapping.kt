package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.ActiveRecordPlugin

object MainMapping {
    /**
     * Maps table names to model classes; subject uses "code" as its primary key, the others use
     * the default key.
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
        }
    }
}
