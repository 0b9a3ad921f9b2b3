/*
 * Patient model stored in `wx_patient` on the "main" data source, with its own cache name; all
 * patient behaviour comes from `UnionPatient`.
 */
package cn.sellelia.zhangyi.common.model

class WxPatient : UnionPatient<WxPatient> {

    override fun getTableName(): String = WxPatient.TABLE
    override fun getDs(): String = WxPatient.DS
    override fun getCacheName(): String = "CACHE_WX_PATIENT"

    constructor() : super()

    constructor(openid: String, unionid: String, name: String, mobile: String, idCardNo: String) :
            super(openid, unionid, name, mobile, idCardNo)

    constructor(openid: String, unionid: String, menzhenPatient: MenzhenPatient) :
            super(openid, unionid, menzhenPatient)

    companion object {
        const val TABLE = "wx_patient"
        const val DS = "main"
        val DAO: WxPatient = WxPatient().use(DS).dao()

        init {
            // Registers the DAO as soon as the companion object is initialised, that is, the first
            // time `WxPatient` is used.
            BaseModel.registerDao(DAO)
        }
    }
}
