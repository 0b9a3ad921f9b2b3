package cn.sellelia.zhangyi.common.kit

import cn.hutool.log.Log
import cn.hutool.log.LogFactory
import com.jfinal.kit.LogKit
import org.quartz.JobExecutionContext

/**
 * Base class for Quartz jobs. Subclasses put their work in process, and execute wraps it with
 * start and end logs.
 */
abstract class Job : org.quartz.Job {

    companion object {
        private val log: Log = LogFactory.get()
    }

    override fun execute(jobExecutionContext: JobExecutionContext) {
        val name = this::class.java.name
        log.info("Job Start:$name")
        try {
            process(jobExecutionContext)
        } catch (e: Exception) {
            LogKit.info("业务执行异常：", e)
        }
        log.info("Job End:$name")
    }

    abstract fun process(context: JobExecutionContext)
}
