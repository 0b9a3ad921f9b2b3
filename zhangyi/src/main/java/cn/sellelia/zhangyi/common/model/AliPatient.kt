/*
 * Binds the UnionPatient record type to the ali_patient table in the main data source, with its
 * own cache name, and passes each constructor straight to the base class.
 */
package cn.sellelia.zhangyi.common.model

class AliPatient:UnionPatient<AliPatient>{
    constructor():super()

    constructor(openid: String, unionid: String, name: String, mobile: String, idCardNo: String) : super(openid, unionid, name, mobile, idCardNo)
    constructor(openid:String, unionid:String, menzhenPatient:MenzhenPatient):super(openid, unionid, menzhenPatient)

    override fun getTableName(): String {
        return TABLE
    }

    override fun getDs(): String {
        return DS
    }

    override fun getCacheName(): String {
        return "CACHE_ALI_PATIENT"
    }

    companion object {
        const val TABLE = "ali_patient"
        const val DS = "main"
        /**
         * The DAO is built and passed to BaseModel.registerDao when the companion first loads.
         */
        val DAO: AliPatient = AliPatient().use(DS).dao()
        init {
            BaseModel.registerDao(DAO)
        }
    }

}
