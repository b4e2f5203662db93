/*
 * Streams a query result to an output stream as UTF-8 JSON. writeHead writes the select metadata
 * and then opens the dataValues key, writeRow passes each row to the subclass's writeCore and
 * counts it, and writeEnd records the count and flushes. A subclass must set state to 1 and fill
 * every writers slot before writeHead is called. When a CommandContext is present, it gets a
 * timing mark at each step.
 */
package kd.bos.olapServer.query

import java.io.OutputStream
import java.io.OutputStreamWriter
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.selects.ISelectFieldWriter
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

abstract class AbstractQueryJsonWriter<TMetadata, TD, TM>(
        private val selectMetadata: TMetadata,
        protected val dimensions: ArrayList<TD>,
        protected val measures: ArrayList<TM>,
        outputStream: OutputStream) : IQueryJsonWriter {
    /**
     * There is one slot per dimension and then one per measure, and subclasses fill them.
     */
    protected val writers: Array<ISelectFieldWriter?> = arrayOfNulls(dimensions.size + measures.size)
    protected val outputWriter = OutputStreamWriter(outputStream, "UTF-8")
    protected var state = 0
    /**
     * This is only usable after writeHead has run checkWriter; before that it throws.
     */
    protected val rowWriters get() = filledWriters!!
    private var filledWriters: Array<ISelectFieldWriter>? = null
    private val commandContext = OlapContext.tryGetContext(CommandContext::class.java)

    companion object {
        // The platform line separator comes first, then the "dataValues" key that the rows follow.
        private val dataValues: String = System.getProperty("line.separator") + "\"dataValues\":"
    }

    override fun writeHead() {
        commandContext?.setTimeState(CommandExecuteState.waitingQueryLock)
        require(state == 1)
        checkWriter()
        outputWriter.write(JsonHelper.mapper.writeValueAsString(selectMetadata))
        outputWriter.write(dataValues)
        state = 2
        commandContext?.setState(CommandExecuteState.enterQueryLock, 0)
        commandContext?.setTimeState(CommandExecuteState.exitQueryLock)
    }

    private fun checkWriter() {
        // The array is only replaced when every slot is filled; a null slot throws instead.
        filledWriters = Array(writers.size) { writers[it] ?: throw Res.getRuntimeException(Res.queryJsonWriterException_1) }
    }

    private var selectCount = 0
    override fun writeRow() {
        writeCore()
        selectCount++
    }

    protected abstract fun writeCore()

    /**
     * Returns the index of the first element that matches, and throws when no element matches.
     */
    protected fun <E> getIndex(list: ArrayList<E>, findFun: (E) -> Boolean): Int {
        (0 until list.size).filter { findFun(list[it]) }.forEach { return it }

        throw Res.getIndexOutOfBoundsException(Res.commonException_3)
    }

    override fun writeEnd() {
        commandContext?.setState(CommandExecuteState.selectCount, selectCount.toLong())
        commandContext?.setTimeState(CommandExecuteState.enterWriteLock)
        // This only flushes; the stream stays open.
        outputWriter.flush()
        commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
    }
}
