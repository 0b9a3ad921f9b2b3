/*
 * Base request whose hospitalId is copied from WeiCitySetting.hospitalId when each instance is
 * created.
 */
package cn.sellelia.zhangyi.wecity.info.bean.request

import cn.sellelia.zhangyi.wecity.info.utils.WeiCitySetting

open class WeiCityBaseRequest {

    //获取医院ID信息
    var hospitalId : String ?= WeiCitySetting.hospitalId

}
