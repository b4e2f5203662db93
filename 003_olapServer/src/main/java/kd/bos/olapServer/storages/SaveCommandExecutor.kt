package kd.bos.olapServer.storages

import java.io.BufferedReader

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.dataSources.ArrayJsonReader
import kd.bos.olapServer.dataSources.IntStringPair
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.tools.Res

/**
 * Writes the rows of a save command into the cube, in one writer and so in one transaction.
 *
 * Each row holds the command's dimensions, then its measures. Read from a reader, each row is a
 * JSON array; a save.v1 or save.v2 command gives member names, while save.v3 gives each member
 * once as "number:name" and afterwards as the bare number. Given as value rows, members are names.
 * Measures the command leaves out keep their values; dimensions it leaves out take their default
 * member.
 */
class SaveCommandExecutor private constructor(
        private val cubeWorkspace: CubeWorkspace,
        private val saveInfo: SaveCommandInfo,
        private val reader: BufferedReader?,
        private val dataValuesList: Iterator<Array<Any>>?) {

    constructor(cubeWorkspace: CubeWorkspace, saveInfo: SaveCommandInfo, reader: BufferedReader)
            : this(cubeWorkspace, saveInfo, reader, null)

    constructor(cubeWorkspace: CubeWorkspace, saveInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any>>)
            : this(cubeWorkspace, saveInfo, null, dataValuesList)

    private val cube = cubeWorkspace.metadata
    private val dimensions: Array<Dimension> = Array(saveInfo.dimensions.size) { cube.dimensions[saveInfo.dimensions[it]] }
    private val measures: Array<Measure> = Array(saveInfo.measures.size) { cube.measures[saveInfo.measures[it]] }

    /**
     * Per dimension column, the member position of each number a save.v3 client has defined.
     */
    private val memberNumbers = Array(dimensions.size) { HashMap<Int, Int>() }

    fun write() {
        val row = InputRow(cube)
        for (dimension in cube.dimensions) {
            dimension.defaultMember?.let { row.setDimensionValue(dimension, it) }
        }
        val commandContext = OlapContext.tryGetContext(CommandContext::class.java)
        commandContext?.setTimeState(CommandExecuteState.exitQueryLock)
        // The writer holds the cube's write lock until it is closed; an uncommitted write is
        // rolled back on close.
        cubeWorkspace.createWriter().use { writer ->
            commandContext?.setTimeState(CommandExecuteState.enterWriteLock)
            var count = 0L
            forEachRow { values ->
                require(values.size == dimensions.size + measures.size)
                for (i in dimensions.indices) {
                    row.setDimensionValue(dimensions[i].position, getMemberPosition(i, values[i]))
                }
                for (i in measures.indices) {
                    row.setMeasureValue(measures[i], values[dimensions.size + i])
                }
                writer.addOrUpdate(row)
                count++
            }
            writer.force()
            commandContext?.setState(CommandExecuteState.resultCount, count)
            commandContext?.updateTransactionVersion(writer.transactionId)
        }
        commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
    }

    private inline fun forEachRow(action: (Array<out Any?>) -> Unit) {
        if (reader != null) {
            val types = Array(dimensions.size + measures.size) {
                if (it < dimensions.size) OlapDataTypes.string else measures[it - dimensions.size].dataType
            }
            val jsonReader = ArrayJsonReader(types, reader, saveInfo.clientVersion)
            val values = arrayOfNulls<Any>(types.size)
            while (jsonReader.next()) {
                jsonReader.read(values)
                action(values)
            }
        } else {
            for (values in dataValuesList!!) {
                action(values)
            }
        }
    }

    private fun getMemberPosition(column: Int, value: Any?): Int {
        val members = dimensions[column].members
        return when (value) {
            is String -> members[value].position
            is IntStringPair -> members[value.Value].position.also { memberNumbers[column][value.Number] = it }
            is Int -> memberNumbers[column][value]
                    ?: throw Res.getRuntimeException(Res.SaveCommandExecutorException_1, value, dimensions[column].name)
            null -> members[Member.Null].position
            else -> throw NotSupportedException()
        }
    }
}
