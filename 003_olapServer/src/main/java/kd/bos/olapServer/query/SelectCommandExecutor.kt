/*
 * Runs one select command against a cube and streams the rows, either as JSON to an output stream
 * or as arrays to a callback. The constructor parses the command into query once. Every build path
 * then opens a query session and a reader inside use blocks, so both get closed, and reads rows
 * with next() until the reader runs out or the cancel token stops it. JSON paths register the
 * command's fields on a writer, then call writeHead, writeRow once per reader row, and writeEnd,
 * in that order.
 */
package kd.bos.olapServer.query

import java.io.OutputStream

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer.dataSources.DistinctSelectCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfoV1
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IDimensionSelectFieldV1
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.distinct
import kd.bos.olapServer.shrek.dataSources.DimensionItem
import kd.bos.olapServer.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer.shrek.dataSources.MeasureItem
import kd.bos.olapServer.shrek.dataSources.SelectMetaData
import kd.bos.olapServer.shrek.dataSources.SelectMetaDataV1
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

import kotlin.math.min

internal class SelectCommandExecutor(private val command: SelectCommandInfo,
                                     private val olapWorkspace: OlapWorkspace,
                                     private val cubeWorkspace: CubeWorkspace) {
    /**
     * Polled in every read loop after next(); once it returns false the loop ends, and the row
     * just fetched is not emitted.
     */
    private val cancelToken: IContinueToken = CancellableToken.continueToken
    /**
     * Built in init from the command and the cube metadata; buildDistinctResult overwrites its
     * top, so a later build on the same executor sees the changed value.
     */
    val query: Query

    init {
        val queryBuilder = QueryBuilder(cubeWorkspace.metadata)
        queryBuilder.parseCommand(command)
        query = queryBuilder.query
    }

    /**
     * Picks the output format from the runtime type of the command; the V1 and distinct checks
     * come before the general SelectCommandInfo branch, so those commands reach their own writers.
     */
    fun buildResult(outputStream: OutputStream) {
        if (command is SelectCommandInfoV1) {
            buildResultV1(outputStream)
        } else if (command is DistinctSelectCommandInfo) {
            buildDistinctResult(outputStream)
        } else if (command is SelectCommandInfo) {
            buildResultV3(outputStream)
        } else {
            throw Res.getNotSupportedException(Res.UnsupportedCommandInfoException, command.toString())
        }
    }

    /**
     * One values array is refilled for every row, so a consumer that keeps rows must copy them.
     * Each slot is shifted by field kind: with 2 dimensions and 3 measures, the measure field at
     * reader index 3 goes to slot 1, and the dimension field at index 1 goes to slot 4.
     */
    fun buildResult(consumer: (Array<Any?>) -> Unit) {
        createQuerySession().use { dynamicCalcSession ->
            val cube = cubeWorkspace.metadata
            val dims = cube.dimensions
            val dimSize = query.dimensions.count
            val measureSize = query.measures.count
            dynamicCalcSession.createReader().use { dynamicCalcReader ->
                val fields = dynamicCalcReader.selectFields
                val values = arrayOfNulls<Any>(fields.count)
                while (dynamicCalcReader.next() && cancelToken.canContinue()) {
                    // Output row holds the measures first, followed by the dimension member names
                    for (i2 in values.indices) {
                        val field = fields[i2]
                        val name = field.name
                        if (field is IDimensionSelectField) {
                            // field.current is a member index into the cube dimension with the
                            // field's name, and that member's name is stored instead of the index.
                            values[i2 + measureSize] = dims[name].members[field.current].name
                        } else if (field is IMeasureSelectField) {
                            values[i2 - dimSize] = field.current
                        } else {
                            throw NotSupportedException()
                        }
                    }
                    consumer(values)
                }
            }
        }
    }

    /**
     * When the reader yields no row, nothing is written, not even head or end. The V1 metadata,
     * which lists each dimension field's outMembers, is built from the reader positioned on the
     * first row, and the do-while writes that row before fetching the next.
     */
    private fun buildResultV1(outputStream: OutputStream) {
        createQuerySession().use { dynamicCalcSession ->
            dynamicCalcSession.createReader().use { dynamicCalcReader ->
                if (dynamicCalcReader.next()) {
                    val jsonWriter = QueryJsonWriterV1(buildSelectMetadataV1(dynamicCalcReader), outputStream)
                    buildJsonWriter(jsonWriter, dynamicCalcReader)
                    jsonWriter.writeHead()
                    do {
                        jsonWriter.writeRow()
                    } while (dynamicCalcReader.next() && cancelToken.canContinue())
                    jsonWriter.writeEnd()
                }
            }
        }
    }

    /**
     * Unlike V1, wraps the reader in top(query.top), so a nonzero top caps the rows, and head and
     * end are written even when there are no rows.
     */
    private fun buildResultV3(outputStream: OutputStream) {
        createQuerySession().use { dynamicCalcSession ->
            dynamicCalcSession.createReader().top(query.top, false).use { dynamicCalcReader ->
                val jsonWriter = QueryJsonWriter(buildSelectMetadataV3(), outputStream)
                buildJsonWriter(jsonWriter, dynamicCalcReader)
                jsonWriter.writeHead()
                while (dynamicCalcReader.next() && cancelToken.canContinue()) {
                    jsonWriter.writeRow()
                }
                jsonWriter.writeEnd()
            }
        }
    }

    private fun createQuerySession(): IQuerySession {
        // Shared by all paths except the distinct one, which opens its session directly from the
        // cube workspace.
        return DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace, olapWorkspace.tempPool, query, false, true)
    }

    private fun buildDistinctResult(outputStream: OutputStream) {
        // Caps distinct output at 1,000,000 rows: a top of 0 or below gives 1,000,000, 50 gives
        // 50, and 5,000,000 gives 1,000,000.
        val top = if (query.top <= 0L) 1000000L else min(query.top, 1000000L)
        // Cleared before the session and the distinct reader receive the query, so the row cap is
        // applied only by the top() wrapper after distinct.
        query.top = 0L
        cubeWorkspace.createQuerySession(query, false).use { querySession ->
            querySession.createReader().distinct(olapWorkspace.tempPool, cubeWorkspace.metadata, query).top(top, false).use { queryReader ->
                val jsonWriter = QueryJsonWriter(buildSelectMetadataV3(), outputStream)
                // Only dimension fields are registered on the writer for distinct output.
                for (dimension in command.dimensions) {
                    jsonWriter.addDimensionField(queryReader.selectFields[dimension] as IDimensionSelectField)
                }
                jsonWriter.writeHead()
                while (queryReader.next() && cancelToken.canContinue()) {
                    jsonWriter.writeRow()
                }
                jsonWriter.writeEnd()
            }
        }
    }

    /**
     * Each name listed as a dimension in the command must resolve to a dimension field in the
     * reader, and each measure name to a measure field, or the cast fails.
     */
    private fun buildJsonWriter(jsonWriter: IQueryJsonWriter, queryReader: IQueryReader) {
        for (dimension in command.dimensions) {
            jsonWriter.addDimensionField(queryReader.selectFields[dimension] as IDimensionSelectField)
        }
        for (measure in command.measures) {
            jsonWriter.addMeasureField(queryReader.selectFields[measure] as IMeasureSelectField)
        }
    }

    private fun buildSelectMetadataV1(queryReader: IQueryReader): SelectMetaDataV1 {
        val selectMetadata = SelectMetaDataV1()
        for (dimension in command.dimensions) {
            val dimField = queryReader.selectFields[dimension] as IDimensionSelectFieldV1
            val members = dimField.outMembers
            // Copies the names of the field's output members, in their order, into the dimension
            // item.
            val dimItem = DimensionItemV1(dimension, Array(members.size) { members[it].name }.toCollection(ArrayList()))
            selectMetadata.addDimensionItem(dimItem)
        }
        for (measure in command.measures) {
            selectMetadata.addMeasure(measure)
        }
        return selectMetadata
    }

    private fun buildSelectMetadataV3(): SelectMetaData {
        val cube = cubeWorkspace.metadata
        val selectMetadata = SelectMetaData()
        for (dimension in command.dimensions) {
            // Every dimension column is declared as a string, while each measure column takes its
            // data type from the cube's measure definition.
            selectMetadata.addDimensionItem(DimensionItem(dimension, OlapDataTypes.string))
        }
        val mes = cube.measures
        for (measure in command.measures) {
            selectMetadata.addMeasure(MeasureItem(measure, mes[measure].dataType))
        }
        return selectMetadata
    }
}
