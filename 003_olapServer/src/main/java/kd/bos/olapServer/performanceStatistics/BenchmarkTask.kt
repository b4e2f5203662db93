/*
 * Base for a named benchmark step, whose execute runs the work and getStatisticCount reports how
 * many operations it counted.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.Closeable

abstract class BenchmarkTask(val name: String, val ctx: BenchmarkContext) : Closeable {

    abstract fun execute()
    abstract fun getStatisticCount(): Long
    open fun init(){}
    override fun close() {

    }
}
