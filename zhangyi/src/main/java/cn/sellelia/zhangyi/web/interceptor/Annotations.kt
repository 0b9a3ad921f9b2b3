package cn.sellelia.zhangyi.web.interceptor

/**
 * 允许就诊卡号为空的患者访问，见 UnionPatientInterceptor
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class DontRequireJzCardNo

/**
 * 要求患者有住院号，见 UnionPatientInterceptor
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RequireZhuyuanNo

/**
 * 只允许微信会话访问，见 UnionSessionInterceptor
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ShouldBeFromWx

/**
 * 只允许支付宝会话访问，见 UnionSessionInterceptor
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ShouldBeFromAli
