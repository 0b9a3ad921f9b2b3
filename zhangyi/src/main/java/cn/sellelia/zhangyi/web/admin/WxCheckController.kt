/*
 * Admin endpoints for WeChat reconciliation, keyed by a date parameter. They sync a day's WeChat
 * bill, return that day's bill file, and set a remark on one reconciliation record. The HIS sync
 * and download endpoints accept a date but always answer with a fail result. None of these actions
 * carries an interceptor.
 */
package cn.sellelia.zhangyi.web.admin

import cn.sellelia.zhangyi.common.kit.setMsg
import cn.sellelia.zhangyi.common.model.WxCheck
import cn.sellelia.zhangyi.common.weixin.WxServices
import com.jfinal.core.Controller
import com.jfinal.core.paragetter.Para
import com.jfinal.kit.Ret
import java.util.Date

/**
 * 微信对账相关
 */
open class WxCheckController: Controller() {

    /**
     * 根据所传日期同步微信对账单
     */
    open fun syncWxBill(@Para("date") date: Date) {
        // Ok is rendered only after syncWxBill returns, so an exception from it skips the ok
        // response.
        WxServices.syncWxBill(date)
        renderJson(Ret.ok())
    }

    /**
     * 根据所传日期获取微信对账单文件，本地没有时先下载
     */
    open fun downloadWxBill(@Para("date") date: Date) {
        // The file comes from local storage or is downloaded first, and is then sent as the
        // response body.
        val file = WxServices.getOrDownloadBillFile(date)
        renderFile(file)
    }

    /**
     * TODO 根据所传日期同步HIS对账单，尚未实现
     */
    open fun syncHisBill(@Para("date") date: Date) {
        renderJson(Ret.fail().setMsg("未实现"))
    }

    /**
     * TODO 根据所传日期下载HIS对账单文件，尚未实现
     */
    open fun downloadHisBill(@Para("date") date: Date) {
        renderJson(Ret.fail().setMsg("未实现"))
    }

    /**
     * 对单个对账记录设置备注
     */
    open fun setRemark(@Para("id") id: Int, @Para("remark") remark: String) {
        // Ok is rendered once updateRemark returns; its result is not inspected.
        WxCheck.updateRemark(id, remark)
        renderJson(Ret.ok())
    }

}
