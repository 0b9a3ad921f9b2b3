/*
 * Holds shared string constants for result keys, data-source names, cache names and user-facing
 * status messages, plus one mutable failure counter. Every member except CONTINUOUS_HIS_FAILURES
 * is a compile-time const, so its value is inlined into callers, and changing it means recompiling
 * every user. The counter is a single AtomicInteger shared by all threads in the process.
 */
package cn.sellelia.zhangyi.common.kit

import java.util.concurrent.atomic.AtomicInteger

object Values {

    /**
     * Generic result keys; NO_RECORDS and NOT_FOUND use their own names as values.
     */
    const val OBJ = "obj"
    const val LIST = "list"
    const val PAGE = "page"
    const val MSG = "msg"
    const val XML = "xml"
    const val NO_RECORDS = "NO_RECORDS"
    const val NOT_FOUND = "NOT_FOUND"

    /**
     * Session keys are lowercase, unlike the uppercase cache-name constants below.
     */
    const val WX_SESSION = "wx_session"
    const val OPENID = "openid"
    const val UNIONID = "unionid"
    const val SESSION_TYPE = "session_type"

    /**
     * camelCase values that match the column names read by models such as Article's createTime and
     * updateTime.
     */
    const val CREATE_TIME = "createTime"
    const val UPDATE_TIME = "updateTime"
    const val CREATOR = "creator"
    const val UPDATER = "updater"
    const val MOBILE = "mobile"
    const val ID = "id"
    const val NAME = "name"
    const val PID = "pid"
    const val PATH = "path"
    const val LEVEL = "level"
    const val SORT_NO = "sortNo"
    const val REMARK = "remark"

    /**
     * DS_MAIN's value "main" is the same literal that AliPatient and Article pass to use().
     */
    const val DS_EOVA = "eova"
    //程序存储
    const val DS_MAIN = "main"
    //影像存储
    const val DS_PACS = "pacs"

    //程序用到的缓存
    const val CACHE_PATIENT:String= "CACHE_PATIENT"
    /**
     * Each cache name equals its constant's name; two constants given one value would share one
     * cache.
     */
    const val CACHE_UNION_SESSION:String= "CACHE_UNION_SESSION"

    const val CACHE_WXSESSION:String = "CACHE_WXSESSION"
    const val CACHE_CPSESSION:String = "CACHE_CPSESSION"

    const val CACHE_OPEN_PAGE_HOSPITAL = "CACHE_OPEN_PAGE_HOSPITAL"

    const val CACHE_OPEN_DOCTOR_GROUP ="CACHE_OPEN_DOCTOR_GROUP"
    const val CACHE_OPEN_DOCTOR_PAGINATE ="CACHE_OPEN_DOCTOR_PAGINATE"
    const val CACHE_OPEN_DOCTOR_SHOW ="CACHE_OPEN_DOCTOR_SHOW"

    const val CACHE_OPEN_DEPARTMENT_PAGINATE ="CACHE_OPEN_DEPARTMENT_PAGINATE"
    const val CACHE_OPEN_DEPARTMENT_INDEXED ="CACHE_OPEN_DEPARTMENT_INDEXED"
    const val CACHE_OPEN_DEPARTMENT_SHOW ="CACHE_OPEN_DEPARTMENT_SHOW"

    const val CACHE_OPEN_ROOM ="CACHE_OPEN_ROOM"

    const val CACHE_OPEN_BANNER ="CACHE_OPEN_BANNER"

    const val CACHE_OPEN_ARTICLE_PAGINATE ="CACHE_OPEN_ARTICLE_PAGINATE"
    const val CACHE_OPEN_ARTICLE_SHOW ="CACHE_OPEN_ARTICLE_SHOW"

    const val CACHE_OPEN_PAIBAN_SUBJECT ="CACHE_OPEN_PAIBAN_SUBJECT"
    const val CACHE_OPEN_PAIBAN_SUBJECT_INDEXED ="CACHE_OPEN_PAIBAN_SUBJECT_INDEXED"


    const val CURRENT_PATIENT = "CURRENT_PATIENT"

    const val AUTHORIZATION= "Authorization"

    //支付成功
    const val PAY_OK= "支付成功"
    //支付失败
    const val PAY_FAIL= "支付失败"
    //尚未支付
    const val UNPAID= "未支付"

    /**
     * Outcome messages are Chinese display text, not codes.
     */
    const val RECHARGE_OK= "充值成功"
    const val RECHARGE_FAIL= "充值失败"
    const val REFUND_OK="退款成功"
    const val REFUND_FAIL="退款失败"

    /**
     * These values keep the constant's own casing, e.g. ResultCode is "ResultCode".
     */
    const val xmlRequest = "xmlRequest"
    const val xmlContent = "xmlContent"
    const val  xmlStr="xmlStr"
    const val ResultCode = "ResultCode"
    const val ErrorMsg="ErrorMsg"

    const val SSFB="ssfb"
    const val PCR="pcr"




    /**
     * LEAVE_HOSPITAL holds the English word "hospital", not a Chinese status like its neighbours.
     */
    const val LEAVE_HOSPITAL="hospital"
    const val WEI_JIU_ZHEN="未就诊"
    const val YI_QU_XIAO="已取消"

    const val YU_YUE_OK="预约成功"
    const val YU_YUE_FAIL="预约失败"


    const val QU_XIAO_OK="取消成功"
    const val QU_XIAO_FAIL="取消失败"

    /**
     * English text, unlike the Chinese messages around it.
     */
    const val NO_BILL_EXIST = "No Bill Exist"

    /**
     * Lowercase tags; MP4 and MOV carry no leading dot.
     */
    const val FILE = "file"
    const val IMAGE = "image"
    const val VIDEO = "video"
    const val MP4 = "mp4"
    const val MOV = "mov"

    //连续调用his失败计数器
    val CONTINUOUS_HIS_FAILURES = AtomicInteger(0)

    /**
     * Message key equal to its own constant name.
     */
    const val MSG_API_PATIENT_addIdCard_EXIST_IDCARD = "MSG_API_PATIENT_addIdCard_EXIST_IDCARD"

    /**
     * These cache names are lowercase, unlike the uppercase CACHE_OPEN_* values above.
     */
    const val CACHE_OPEN_INFORMATION_PAGINATE = "cache_open_information_paginate"
    const val CACHE_OPEN_INFORMATION_LIST = "cache_open_information_list"
    const val CACHE_OPEN_INFORMATION_DETAIL = "cache_open_information_detail"


    //登录授权码
    const val AUTHORIZATION_CODE = "authorization_code"
    //刷新access_token时需要用
    const val REFRESH_TOKEN= "refresh_token"



    //微信支付
    const val CHANNEL_WX  = "wx"
    //支付宝支付
    const val CHANNEL_ALIPAY = "alipay"

    /**
     * Plain key "channel", grouped with the CHANNEL_WX and CHANNEL_ALIPAY values.
     */
    const val CHANNEL = "channel"



    /**
     * Lowercase cache name, like the CACHE_OPEN_INFORMATION_* group.
     */
    const val CACHE_API_ZHIYE_NET = "cache_api_zhiye_net"


}
