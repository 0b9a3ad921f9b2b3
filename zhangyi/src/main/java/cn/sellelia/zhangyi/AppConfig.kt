/*
 * Configures a JFinal web application and starts it on Undertow. JFinal calls the config methods
 * at startup to set constants, routes, templates, the MariaDB-pooled active record and cache
 * plugins, global interceptors and the JSON handler. It then calls onStart once the plugins are
 * running and onStop at shutdown. Routes fall into the /open and /admin controllers plus an /api
 * group whose actions also pass the Weixin session and patient interceptors. onStart loads the
 * system configuration and schedules the bill sync job by a cron read from app.setting.
 */
package cn.sellelia.zhangyi

import cn.hutool.setting.Setting
import cn.sellelia.zhangyi.common.job.SyncWxBillJob
import cn.sellelia.zhangyi.common.kit.JsonHandler
import cn.sellelia.zhangyi.common.model.MainMapping
import cn.sellelia.zhangyi.common.model.SysConfig
import cn.sellelia.zhangyi.web.admin.MedicalRecordApplicationController as AdminMedicalRecordApplicationController
import cn.sellelia.zhangyi.web.admin.PatientController
import cn.sellelia.zhangyi.web.admin.WxCheckController
import cn.sellelia.zhangyi.web.admin.WxPaymentController
import cn.sellelia.zhangyi.web.admin.WxRefundController
import cn.sellelia.zhangyi.web.api.DictController
import cn.sellelia.zhangyi.web.api.FeedbackController
import cn.sellelia.zhangyi.web.api.MedicalRecordApplicationController
import cn.sellelia.zhangyi.web.interceptor.PatientInterceptor
import cn.sellelia.zhangyi.web.interceptor.RestInterceptor
import cn.sellelia.zhangyi.web.interceptor.WebDAVInterceptor
import cn.sellelia.zhangyi.web.interceptor.WeixinSessionInterceptor
import cn.sellelia.zhangyi.web.open.ArticleController
import cn.sellelia.zhangyi.web.open.BannerController
import cn.sellelia.zhangyi.web.open.BriefNewsController
import cn.sellelia.zhangyi.web.open.ConfigController
import cn.sellelia.zhangyi.web.open.DepartmentController
import cn.sellelia.zhangyi.web.open.DoctorController
import cn.sellelia.zhangyi.web.open.PageController
import cn.sellelia.zhangyi.web.open.RoomController
import cn.sellelia.zhangyi.web.open.TencentController
import cn.sellelia.zhangyi.web.open.WxController
import com.jfinal.config.Constants
import com.jfinal.config.Handlers
import com.jfinal.config.Interceptors
import com.jfinal.config.JFinalConfig
import com.jfinal.config.Plugins
import com.jfinal.config.Routes
import com.jfinal.plugin.activerecord.ActiveRecordPlugin
import com.jfinal.plugin.activerecord.dialect.MysqlDialect
import com.jfinal.plugin.ehcache.EhCachePlugin
import com.jfinal.server.undertow.UndertowServer
import com.jfinal.template.Engine
import org.mariadb.jdbc.MariaDbPoolDataSource
import org.quartz.CronScheduleBuilder
import org.quartz.JobBuilder
import org.quartz.Scheduler
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory

/**
 * 程序入口：路由、插件、拦截器与定时任务
 */
class AppConfig : JFinalConfig() {

    /**
     * Created and started in onStart and shut down in onStop; reading it before onStart has
     * assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var scheduler: Scheduler

    override fun configConstant(me: Constants) {
        // Dev mode is off unless app.setting sets devMode to true.
        me.setDevMode(SETTING.getBool("devMode", false))
        me.setEncoding("UTF-8")
    }

    override fun configRoute(me: Routes) {
        me.add("/open/article", ArticleController::class.java)
        me.add("/open/banner", BannerController::class.java)
        me.add("/open/briefNews", BriefNewsController::class.java)
        me.add("/open/config", ConfigController::class.java)
        me.add("/open/department", DepartmentController::class.java)
        me.add("/open/doctor", DoctorController::class.java)
        me.add("/open/page", PageController::class.java)
        me.add("/open/room", RoomController::class.java)
        me.add("/open/tencent", TencentController::class.java)
        me.add("/open/wx", WxController::class.java)
        // Interceptors added inside this nested Routes apply only to its three /api controllers;
        // they run in the order added, after the global interceptors of configInterceptor.
        me.add(object : Routes() {
            override fun config() {
                addInterceptor(WeixinSessionInterceptor())
                addInterceptor(PatientInterceptor())
                add("/api/dict", DictController::class.java)
                add("/api/feedback", FeedbackController::class.java)
                add("/api/medicalRecordApplication", MedicalRecordApplicationController::class.java)
            }
        })
        // These admin controllers sit outside the nested group, so the routes do not give them the
        // Weixin session and patient interceptors.
        me.add("/admin/medicalRecordApplication", AdminMedicalRecordApplicationController::class.java)
        me.add("/admin/patient", PatientController::class.java)
        me.add("/admin/wxCheck", WxCheckController::class.java)
        me.add("/admin/wxPayment", WxPaymentController::class.java)
        me.add("/admin/wxRefund", WxRefundController::class.java)
    }

    override fun configEngine(me: Engine) {
        // 页面模板放在 classpath 中，如 /doit/article/detail.html
        me.setToClassPathSourceFactory()
        me.setBaseTemplatePath(null)
    }

    override fun configPlugin(me: Plugins) {
        val dataSource = MariaDbPoolDataSource().apply {
            // jdbcUrl and user have no default and are passed as they are, while a missing
            // password becomes an empty string.
            setUrl(SETTING["jdbcUrl"])
            user = SETTING["user"]
            setPassword(SETTING.getStr("password", ""))
        }
        val arp = ActiveRecordPlugin("main", dataSource)
        arp.setDialect(MysqlDialect())
        // Table-to-model mappings must be added before the plugin is registered, since
        // ActiveRecordPlugin applies them when it starts.
        MainMapping.addMapping(arp)
        me.add(arp)
        me.add(EhCachePlugin())
    }

    override fun configInterceptor(me: Interceptors) {
        me.add(RestInterceptor())
        me.add(WebDAVInterceptor())
    }

    override fun configHandler(me: Handlers) {
        me.add(JsonHandler())
    }

    override fun onStart() {
        // onStart runs after the plugins have started, so the database is ready for SysConfig.load
        // and for the job.
        SysConfig.load()
        scheduler = StdSchedulerFactory.getDefaultScheduler()
        scheduler.scheduleJob(
            JobBuilder.newJob(SyncWxBillJob::class.java).withIdentity("syncWxBill").build(),
            TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(SETTING["syncWxBill.cron"])).build()
        )
        scheduler.start()
    }

    override fun onStop() {
        // shutdown() does not wait for a running bill sync job to finish.
        scheduler.shutdown()
    }

    companion object {
        /**
         * 数据库、端口与定时任务的配置
         */
        val SETTING = Setting("app.setting")

        @JvmStatic
        fun main(args: Array<String>) {
            // Listens on the port from app.setting, or 8080 when none is set.
            UndertowServer.create(AppConfig::class.java).setPort(SETTING.getInt("port", 8080)).start()
        }
    }
}
