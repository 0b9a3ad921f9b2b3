package cn.sellelia.zhangyi

import cn.hutool.http.HttpRequest
import cn.hutool.json.JSONObject
import cn.hutool.json.JSONUtil
import com.jfinal.plugin.activerecord.Db
import java.sql.DriverManager

/**
 * Starts the program once for all tests, through its own config, on a database made anew from schema.sql.
 * The stand-in (stubs/start) must be up.
 */
object TestApp {
    private val base: String

    init {
        val setting = AppConfig.SETTING
        val url = setting["jdbcUrl"]!!
        val database = url.substringAfterLast('/')
        DriverManager.getConnection(url.substringBeforeLast('/') + "/", setting["user"], setting.getStr("password", "")).use { c ->
            c.createStatement().use { st ->
                st.execute("drop database if exists `$database`")
                st.execute("create database `$database` default character set utf8mb4")
                st.execute("use `$database`")
                TestApp::class.java.getResource("/schema.sql")!!.readText().split(";").filter { it.isNotBlank() }.forEach { st.execute(it) }
            }
        }
        AppConfig.main(arrayOf())
        base = "http://127.0.0.1:${setting["port"]}"
    }

    fun text(path: String, sid: String? = null): String =
        HttpRequest.get(base + path).apply { if (sid != null) header("Authorization", sid) }.execute().body()

    fun get(path: String, sid: String? = null): JSONObject = JSONUtil.parseObj(text(path, sid))

    fun post(path: String, form: Map<String, Any>, sid: String? = null): JSONObject =
        JSONUtil.parseObj(HttpRequest.post(base + path).form(form).apply { if (sid != null) header("Authorization", sid) }.execute().body())

    /** Inserts a row and answers its id. */
    fun insert(table: String, vararg columns: Pair<String, Any?>): Int {
        val names = columns.joinToString(",") { "`${it.first}`" }
        val marks = columns.joinToString(",") { "?" }
        Db.use("main").update("insert into `$table`($names) values($marks)", *columns.map { it.second }.toTypedArray())
        return Db.use("main").queryLong("select max(id) from `$table`").toInt()
    }

    /** Waits up to ten seconds for the query to count at least one row. */
    fun awaitRow(sql: String, vararg paras: Any): Boolean {
        repeat(100) {
            if (Db.use("main").queryLong(sql, *paras) > 0) return true
            Thread.sleep(100)
        }
        return false
    }
}
