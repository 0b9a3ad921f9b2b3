/*
 * Checks the public /open routes end to end over HTTP. Each test inserts rows through TestApp,
 * calls a route and compares the JSON or HTML it returns. The database is built once for the whole
 * run, so rows from one test stay visible to the others, and some assertions keep to their own
 * rows. Routes that read settings are called only after SysConfig.load() follows the sys_config
 * inserts.
 */
package cn.sellelia.zhangyi

import cn.sellelia.zhangyi.TestApp.get
import cn.sellelia.zhangyi.TestApp.insert
import cn.sellelia.zhangyi.TestApp.post
import cn.sellelia.zhangyi.TestApp.text
import cn.sellelia.zhangyi.common.model.SysConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OpenRoutesTest {

    @Test
    fun article() {
        // insert returns the table's max id, so first+1 is the second article here.
        val first = insert("article", "categoryId" to 7, "title" to "门诊时间", "summary" to "s", "content" to "<p>周一至周日</p>")
        insert("article", "categoryId" to 7, "title" to "住院须知", "summary" to "s", "content" to "<p>须知</p>")
        insert("article", "categoryId" to 8, "title" to "其他", "summary" to "s", "content" to "x")
        // pageSize=1 returns one row while totalRow still counts both category-7 articles; the
        // category-8 article is left out.
        val page = get("/open/article/paginate?categoryId=7&pageSize=1").getJSONObject("page")
        assertEquals(2, page.getInt("totalRow"))
        assertEquals("门诊时间", page.getJSONArray("list").getJSONObject(0).getStr("title"))
        assertEquals("住院须知", get("/open/article/show?id=${first + 1}").getJSONObject("obj").getStr("title"))
        // A missing id returns a message with the id in brackets.
        assertEquals("文章不存在[999]", get("/open/article/show?id=999").getStr("msg"))
        // view returns rendered HTML with the title as h1 and the content unescaped.
        val html = text("/open/article/view?id=$first")
        assertTrue(html.contains("<h1>门诊时间</h1>") && html.contains("<p>周一至周日</p>"), html)
        val missing = text("/open/article/view?id=999")
        // For a missing id the HTML route returns a 404 page rather than JSON.
        assertTrue(missing.contains("404 Not Found"), missing)
    }

    @Test
    fun banner() {
        insert("banner", "title" to "低", "position" to 3, "enabled" to true, "sort" to 1)
        insert("banner", "title" to "高", "position" to 3, "enabled" to true, "sort" to 9)
        insert("banner", "title" to "停用", "position" to 3, "enabled" to false, "sort" to 5)
        insert("banner", "title" to "别处", "position" to 4, "enabled" to true, "sort" to 5)
        val titles = get("/open/banner?position=3").getJSONArray("list").map { (it as cn.hutool.json.JSONObject).getStr("title") }
        // Higher sort comes first (9 before 1). The disabled row and the row at position 4 are
        // left out, and limit=1 cuts the list to one.
        assertEquals(listOf("高", "低"), titles)
        assertEquals(1, get("/open/banner?position=3&limit=1").getJSONArray("list").size)
    }

    @Test
    fun briefNews() {
        insert("brief_news", "title" to "停诊通知", "state" to 1, "sort" to 1)
        insert("brief_news", "title" to "义诊", "state" to 1, "sort" to 2)
        insert("brief_news", "title" to "草稿", "state" to 0, "sort" to 3)
        val titles = get("/open/briefNews").getJSONArray("list").map { (it as cn.hutool.json.JSONObject).getStr("title") }
        // Only state-1 rows are listed, higher sort first, so the draft with sort 3 is absent.
        assertEquals(listOf("义诊", "停诊通知"), titles)
    }

    @Test
    fun config() {
        // The CRLF-separated value is returned as a JSON array of its lines.
        insert("sys_config", "key" to "AvailableTijianTimeRanges", "value" to "08:00-09:00\r\n09:00-10:00")
        insert("sys_config", "key" to "Hotline", "value" to "0371-12345")
        // load runs after the inserts so the routes see the new keys.
        SysConfig.load()
        assertEquals(listOf("08:00-09:00", "09:00-10:00"), get("/open/config").getJSONObject("obj").getJSONArray("AvailableTijianTimeRanges").toList(String::class.java))
        assertEquals("0371-12345", get("/open/config/queryByName?name=Hotline").getStr("obj"))
        // An unknown name returns the string -1 rather than a failure.
        assertEquals("-1", get("/open/config/queryByName?name=Unknown").getStr("obj"))
    }

    @Test
    fun department() {
        insert("department", "name" to "心内科", "sortNo" to 1)
        val id = insert("department", "name" to "神经内科", "sortNo" to 5)
        insert("department", "name" to "骨科", "sortNo" to 3)
        // kw=内科 matches both names containing it, and the larger sortNo comes first (5 before 1);
        // 骨科 does not match.
        val list = get("/open/department/paginate?kw=内科").getJSONObject("page").getJSONArray("list")
        assertEquals(listOf("神经内科", "心内科"), list.map { (it as cn.hutool.json.JSONObject).getStr("name") })
        // ps sets the page size, while totalRow still counts all three departments.
        assertEquals(3, get("/open/department/paginate?ps=2").getJSONObject("page").getInt("totalRow"))
        assertEquals("神经内科", get("/open/department/show?id=$id").getJSONObject("obj").getStr("name"))
    }

    @Test
    fun doctor() {
        insert("doctor", "departmentId" to 31, "departmentName" to "眼科", "name" to "王医生", "sortNo" to 1)
        insert("doctor", "departmentId" to 31, "departmentName" to "眼科", "name" to "李医生", "sortNo" to 2)
        insert("doctor", "departmentId" to 32, "departmentName" to "儿科", "name" to "赵医生", "sortNo" to 1)
        val names = get("/open/doctor/paginate?departmentId=31").getJSONObject("page").getJSONArray("list")
            .map { (it as cn.hutool.json.JSONObject).getStr("name") }
        // Within department 31 the higher sortNo comes first (李医生 with 2 before 王医生 with 1);
        // department 32 is excluded.
        assertEquals(listOf("李医生", "王医生"), names)
        val groups = get("/open/doctor/group").getJSONArray("list").map { it as cn.hutool.json.JSONObject }
        // Other tests add doctors too, so only these two departments are compared; 儿科 is listed
        // before 眼科.
        assertEquals(listOf("儿科", "眼科"), groups.map { it.getStr("department") }.filter { it == "儿科" || it == "眼科" })
        // Each group lists its doctors, and 眼科 holds the two from department 31.
        assertEquals(2, groups.first { it.getStr("department") == "眼科" }.getJSONArray("doctors").size)
        assertEquals("医生不存在[999]", get("/open/doctor/show?id=999").getStr("msg"))
    }

    @Test
    fun hospitalPage() {
        val intro = insert("article", "categoryId" to 50, "title" to "医院介绍", "summary" to "s", "content" to "正文")
        insert("article", "categoryId" to 51, "title" to "就医指南", "summary" to "s", "content" to "正文")
        // The two settings point at the intro article's id and at category 51 for the guide list.
        insert("sys_config", "key" to "YiYuanJieShaoArticleId", "value" to intro.toString())
        insert("sys_config", "key" to "JiuYiZhiNanCategoryId", "value" to "51")
        SysConfig.load()
        val obj = get("/open/page/hospital").getJSONObject("obj")
        assertEquals("医院介绍", obj.getJSONObject("yiYuanJieShaoArticle").getStr("title"))
        // The intro article is returned without its content field.
        assertTrue(!obj.getJSONObject("yiYuanJieShaoArticle").containsKey("content"))
        assertEquals("就医指南", obj.getJSONArray("jiuYiZhiNanArticles").getJSONObject(0).getStr("title"))
    }

    @Test
    fun room() {
        insert("room", "house" to "门诊楼", "floor" to "1F", "name" to "101", "sortNo" to "1")
        insert("room", "house" to "住院楼", "floor" to "2F", "name" to "201", "sortNo" to "2")
        insert("room", "house" to "门诊楼", "floor" to "1F", "name" to "102", "sortNo" to "3")
        val buildings = get("/open/room").getJSONArray("list").map { it as cn.hutool.json.JSONObject }
        val outpatient = buildings.first { it.getStr("building") == "门诊楼" }
        // Rooms are grouped by building, then floor, and listed by sortNo; 201 belongs to the
        // other building.
        assertEquals(listOf("101", "102"), outpatient.getJSONArray("floors").getJSONObject(0).getJSONArray("rooms").toList(String::class.java))
    }

    @Test
    fun login() {
        val ok = post("/open/wx/login", mapOf("code" to "code-0001"))
        val sid = ok.getJSONObject("obj").getStr("Authorization")
        assertTrue(sid.startsWith("WX:"), ok.toString())
        // One session per openid: the same code logs in again with a new sid.
        val again = post("/open/wx/login", mapOf("code" to "code-0001")).getJSONObject("obj").getStr("Authorization")
        // Only one of the two sids still has a row, so the second login replaced the first session
        // for that openid.
        assertEquals(1L, com.jfinal.plugin.activerecord.Db.use("main").queryLong("select count(*) from wxsession where sid in (?, ?)", sid, again))
        val bad = post("/open/wx/login", mapOf("code" to "bad!"))
        assertEquals("fail", bad.getStr("state"))
        assertEquals("code 无效", bad.getStr("msg"))
    }
}
