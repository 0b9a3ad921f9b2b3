/*
 * Hands off sending the acceptance notice for a medical record application to a background
 * coroutine.
 */
package cn.sellelia.zhangyi.common.model

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun MedicalRecordApplication.Companion.handle(record: MedicalRecordApplication,
                                              buildWxMaSubscribeData: ((MedicalRecordApplication) -> WxMaSubscribeData)? = null) {
    // 发送微信模板通知
    GlobalScope.launch {
        // GlobalScope means handle returns at once without waiting, and no error from sending
        // reaches the caller.
        record.sendMessageForAccept(buildWxMaSubscribeData)
    }
}
