/*
 * Writes query rows as JSON arrays to an output stream. Measure and dimension field writers are
 * placed in fixed slots of the writer table, and they all append into one shared StringBuilder.
 * Each writeCore call runs the row writers in order, emits one bracketed, comma-separated row,
 * writes it out and clears the buffer. Fields can only be added in states 0 or 1, and rows can
 * only be written in state 2.
 */
package kd.bos.olapServer.query

import java.io.OutputStream

import kd.bos.olapServer.selects.DimensionFieldWriterV1
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.ISelectFieldWriter
import kd.bos.olapServer.selects.MeasureFieldWriterV1
import kd.bos.olapServer.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer.shrek.dataSources.SelectMetaDataV1

class QueryJsonWriterV1(selectMetadata: SelectMetaDataV1,
                        outputStream: OutputStream) :
    AbstractQueryJsonWriter<SelectMetaDataV1, DimensionItemV1, String>(selectMetadata, selectMetadata.dimensions, selectMetadata.measures, outputStream) {

    /**
     * Shared by every field writer and emptied after each row is written out.
     */
    private val sb = StringBuilder()

    override fun writeCore() {
        require(state == 2)

        sb.appendln()
        sb.append("[")
        val ws = rowWriters
        ws[0].write()
        for (i in 1 until writers.size) {
            sb.append(",")
            ws[i].write()
        }
        sb.append("]")

        outputWriter.write(sb.toString())

        sb.setLength(0)
    }

    override fun addDimensionField(dimField: IDimensionSelectField) {
        require(state in 0..1)
        val writer = DimensionFieldWriterV1(dimField, sb)
        val index = getIndex(dimensions) {
            dimField.name == it.name
        }
        // Measures take slots 0 until measures.size and dimensions follow them: with 3 measures,
        // the dimension at position 1 lands in slot 4.
        writers[index + measures.size] = writer
        state = 1
    }

    override fun addMeasureField(meaField: IMeasureSelectField) {
        require(state in 0..1)
        val writer = MeasureFieldWriterV1(meaField, sb)
        val index = measures.indexOf(meaField.name)
        writers[index] = writer
        state = 1
    }

}
