/*
 * Runs a subclass's executeCore repeatedly on the shared scheduled executor, at a fixed rate given
 * in seconds. The first run comes after one second, or at the next occurrence of a configured time
 * of day. Subclasses supply executeCore and taskName. They wrap their risky steps in
 * dealException, which logs a failure and returns null instead of letting it escape. The logger
 * extensions put taskName in front of every message. Each call to execute registers one more
 * periodic run.
 */
package kd.bos.olap.autoProxys

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import org.slf4j.Logger

abstract class ScheduleTask(private val initialExecutionHour: Int, private val initialExecutionMinute: Int, private val initialExecutionSecond: Int, private val taskInterval: Long, internal val logger: Logger) {

    fun execute() {
        // 计算首次执行延迟
        var initialDelay: Long
        // An hour of -1 skips the time-of-day calculation, so the minute and second values are
        // ignored.
        if(initialExecutionHour == -1){
            initialDelay = 1
        }
        else {
            val calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = initialExecutionHour
            calendar[Calendar.MINUTE] = initialExecutionMinute
            calendar[Calendar.SECOND] = initialExecutionSecond
            val initialExecutionTime = calendar.time

            // A time that has already passed today, or is exactly now, moves to tomorrow, so the
            // delay is always positive. For example, a configured 02:00:00 at 14:30 gives 02:00
            // the next day, about 41400 seconds away.
            if (initialExecutionTime <= Date()) {
                calendar.add(Calendar.DATE, 1) // 加一天
            }
            val nextExecutionTime = calendar.time
            // Dividing milliseconds by 1000 truncates to whole seconds, which is the unit passed
            // to the scheduler below.
            initialDelay = (nextExecutionTime.time - Date().time) / 1000
        }
        // 使用 ScheduledExecutorService 调度任务
        val scheduledExecutorService = OlapAutoProxyMain.executorService
        // With scheduleAtFixedRate, an exception escaping executeCore stops all later runs of this
        // task.
        scheduledExecutorService.scheduleAtFixedRate({ executeCore() }, initialDelay, taskInterval, TimeUnit.SECONDS)
    }

    protected abstract fun executeCore()

    protected abstract val taskName: String

    /**
     * A null return means either that tryBlock failed or that it returned null. beforeLogException
     * runs before the log line, so a caller can capture the exception first.
     */
    protected fun<T> dealException(tryBlock: () -> T, beforeLogException: (Exception) -> Unit = {}): T? {
        return try {
            tryBlock()
        } catch (ex: Exception) {
            beforeLogException(ex)
            if (ex is ComparisonException) {
                logger.selfWarn(ex.message)
            } else {
                logger.selfError(ex.message, ex)
            }
            null
        }
    }

    protected fun Logger.selfInfo(message: String?) {
        this.info(taskName + " - " + message)
    }

    protected fun Logger.selfWarn(message: String?) {
        this.warn(taskName + " - " + message)
    }

    protected fun Logger.selfError(message: String?) {
        this.error(taskName + " - " + message)
    }

    internal fun Logger.selfError(message: String?, ex: Exception) {
        this.error(taskName + " - " + message, ex)
    }
}
