/*
 * Response wrapper carrying a status code, message, count and an optional payload of type T.
 */
package cn.sellelia.zhangyi.wecity.info.bean.result

//回调基类
open class WeiCityBaseResult<T>(rsp:T ?= null) {
    //回执码
    var code:Int = 0

    //描述
    var message:String = ""

    //数据总数
    var count:Int = 0
    //回执内容
    var rsp:T? = rsp

    /**
     * Only code 0 counts as success, and isFail follows any override of this.
     */
    open fun isOk() : Boolean {
        return code == 0
    }

    fun isFail():Boolean {
        return !isOk()
    }
}
