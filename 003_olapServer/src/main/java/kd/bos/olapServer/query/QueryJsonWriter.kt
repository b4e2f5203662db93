/*
 * Streams query rows as a JSON array through a Jackson generator that writes to the base class's
 * outputWriter. Field writers are registered while state is 0 or 1, and each is placed in the
 * writers array with measures first and dimensions after them. writeCore runs only in state 2: it
 * writes a line separator, an opening bracket, each row writer's output and a closing bracket.
 * writeEnd flushes the generator before the base writeEnd runs.
 */
package kd.bos.olapServer.query

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.io.SerializedString

import java.io.OutputStream

import kd.bos.olapServer.selects.DimensionFieldWriter
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.MeasureFieldWriter
import kd.bos.olapServer.shrek.dataSources.DimensionItem
import kd.bos.olapServer.shrek.dataSources.MeasureItem
import kd.bos.olapServer.shrek.dataSources.SelectMetaData
import kd.bos.olapServer.tools.JsonHelper

class QueryJsonWriter(selectMetadata: SelectMetaData, outputStream: OutputStream) :
        AbstractQueryJsonWriter<SelectMetaData, DimensionItem, MeasureItem>(
                selectMetadata,
                selectMetadata.dimensions,
                selectMetadata.measures,
                outputStream) {


    private val lineSeparator: String = System.getProperty("line.separator")
    /**
     * The empty root separator stops Jackson from inserting a space between top-level values.
     */
    private val jsonGen: JsonGenerator = JsonHelper.defaultFactory
            .createGenerator(outputWriter)
            .setRootValueSeparator(SerializedString(""))


    override fun writeCore() {
        require(state == 2)

        jsonGen.writeRaw(lineSeparator)
        jsonGen.writeStartArray()

        for (writer in rowWriters) {
            writer.write()
        }

        jsonGen.writeEndArray()
    }

    override fun addDimensionField(dimField: IDimensionSelectField) {
        require(state in 0..1)

        val index1 = getIndex(dimensions) { item -> dimField.name == item.name }
        val writer = DimensionFieldWriter(dimField, jsonGen)
        // Dimension slots follow all measure slots, so with 3 measures the dimension at index 1
        // goes to writers[4].
        writers[index1 + measures.size] = writer

        // Registering any field moves state to 1, which still allows more fields to be added.
        state = 1
    }

    override fun addMeasureField(meaField: IMeasureSelectField) {
        require(state in 0..1)

        val writer = MeasureFieldWriter(meaField, jsonGen)
        var index2 = 0
        for (i in 0 until measures.size) {
            if (measures[i].name == meaField.name) {
                index2 = i
                break
            }
        }
        writers[index2] = writer

        state = 1
    }

    override fun writeEnd() {
        // Flushing first pushes buffered JSON into outputWriter before the base writeEnd runs.
        jsonGen.flush()
        super.writeEnd()
    }
}
