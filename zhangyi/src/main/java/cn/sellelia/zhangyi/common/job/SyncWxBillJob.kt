/*
 * Quartz job whose process step calls WxServices.syncWxBill with yesterday's date from DateUtil.
 */
package cn.sellelia.zhangyi.common.job

import cn.sellelia.zhangyi.common.kit.Job
import cn.sellelia.zhangyi.common.weixin.WxServices
import cn.hutool.core.date.DateUtil
import org.quartz.JobExecutionContext

class SyncWxBillJob : Job() {
    override fun process(context: JobExecutionContext) = WxServices.syncWxBill(DateUtil.yesterday())
}
