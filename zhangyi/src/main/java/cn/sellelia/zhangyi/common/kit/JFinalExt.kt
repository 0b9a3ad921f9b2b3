/*
 * Shared helpers for JFinal code: preset failure Ret values, extension accessors that keep
 * payloads under fixed keys in a Ret, batch and truncate database helpers, and JSON rendering for
 * controllers. The set/get pairs only work together because they use the same key strings ("obj",
 * "list", "page", "msg", "xml").
 */
package cn.sellelia.zhangyi.common.kit

import cn.hutool.json.JSONUtil
import com.alibaba.fastjson.JSON
import com.jfinal.core.Controller
import com.jfinal.kit.Ret
import com.jfinal.plugin.activerecord.Db
import com.jfinal.plugin.activerecord.Model
import com.jfinal.plugin.activerecord.Page
import com.jfinal.plugin.activerecord.Record

////////////////////// 常用的Ret //////////////////////////////

/** 默认的请求未携带Patient相关信息时返回 */
val RET_PATIENT_MISSED =
    Ret.fail().setMsg("患者信息不能为空").set("state", "PATIENT_MISSED")

/** 默认的请求未携带就诊卡号时返回 */
val RET_JZKH_MISSED =
    Ret.fail().setMsg("就诊卡号不能为空").set("state", "JZKH_MISSED")

/** 默认的请求未携带住院号时返回 */
val RET_ZYH_MISSED =
    Ret.fail().setMsg("住院号不能为空").set("state", "ZYH_MISSED")

/** 默认的请求无记录时返回 */
val RET_NO_RECORDS =
    Ret.fail().setMsg("NO_RECORDS")

/** 默认的请求未找到数据时返回 */
val RET_NOT_FOUND =
    Ret.fail().setMsg("NOT_FOUND")

fun Ret.setObj(obj: Any): Ret = this.set("obj", obj)
fun <T> Ret.setList(list: List<T>): Ret = this.set("list", list)
fun <T> Ret.setPage(page: Page<T>): Ret = this.set("page", page)
infix fun Ret.setMsg(msg: String): Ret = this.set("msg", msg)
/**
 * Falls back to defaultMsg when no "msg" is stored, so an empty Ret gives "" by default.
 */
fun Ret.getMsg(defaultMsg: String = ""): String = this.getStr("msg") ?: defaultMsg


fun Ret.setXml(xml:String):Ret=this.set("xml",xml)
fun Ret.getXml():String=this.getStr("xml")?:""

/**
 * Ignores the receiver and builds a new failed Ret; when the exception has no message, 未知错误 is
 * used instead.
 */
fun Ret.setException(e:Exception):Ret = Ret.fail().setMsg(e.message?:"未知错误")

/**
 * The cast is unchecked, so a wrong T fails only later, where the value is used. A missing "obj"
 * gives null.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Ret.obj(): T? = this.getAs("obj") as T?

@Suppress("UNCHECKED_CAST")
fun <T> Ret.list(): List<T> = this.getAs("list") as List<T>

@Suppress("UNCHECKED_CAST")
fun <T> Ret.page(): Page<T> = this.getAs("page") as Page<T>

////////////////////// 实体 /////////////////////////////////
fun <M : Model<M>> saveList(list: List<M>, configName: String = "main") {
    // Rows are sent in batches of 100, so 250 models make three batches (100, 100, 50).
    Db.use(configName).batchSave(list, 100)
}

fun <M : Model<M>> updateList(list: List<M>, configName: String = "main") {
    Db.use(configName).batchUpdate(list, 100)
}

fun saveRecords(
    records: List<Record>,
    tableName: String,
    configName: String = "main",
    batchSize: Int = 100
) {
    Db.use(configName).batchSave(tableName, records, batchSize)
}

/**
 * Only the list is rebuilt. The page number, size and totals are copied unchanged, and transform
 * gets each item's zero-based position.
 */
fun <M : Model<M>> Page<M>.toRecordPage(transform: (index: Int, M) -> Record): Page<Record> {
    val list = this.list.mapIndexed { index, m ->
        transform(index, m)
    }
    return Page(
        list,
        this.pageNumber,
        this.pageSize,
        this.totalPage,
        this.totalRow
    )
}

/**
 * Copies the record's columns into the given model and returns that same instance, so the model
 * passed in is changed.
 */
fun <M : Model<M>> Record.toModel(model: M): M {
    model.put(this)
    return model
}


fun truncate(tableName: String, configName: String = "main") {
    // The table name goes straight into the SQL inside backticks, so it must be a plain table
    // identifier.
    Db.use(configName).update("TRUNCATE TABLE `$tableName`")
}

////////////////////// Controller /////////////////////////////

/**
 * 利用FastJson渲染JSON
 */
fun Controller.renderFastJson(obj: Any) = renderJson(JSON.toJSONString(obj))

fun Controller.renderHutoolJson(obj: Any) = renderJson(JSONUtil.toJsonStr(obj))
