/*
 * Maps rows of the attachment table in the main data source, reading each file's name and the
 * uploader's card number as strings.
 */
package cn.sellelia.zhangyi.common.model

import com.jfinal.plugin.activerecord.Model

/**
 * 患者上传的附件
 */
class Attachment : Model<Attachment>() {

    /**
     * 文件名
     */
    val name: String
        get() = getStr("name")

    /**
     * 上传者的就诊卡号
     */
    val uploaderCardNo: String
        get() = getStr("uploaderCardNo")

    companion object {
        const val TABLE = "attachment"

        val DAO: Attachment = Attachment().use("main").dao()
    }
}
