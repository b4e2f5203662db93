/*
 * Exposes a dynamic-calculation reader as a query reader: next() advances the underlying reader,
 * and the select fields are live views of its current key and value. Fields are built on first
 * access and cached, one per query dimension followed by one for the first measure.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.io.Closeable

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.ISelectFieldCollection
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.SelectFieldCollection

class DynamicCalcQueryReader(
    private val query: Query,
    private val dynamicCalcReader: IDynamicCalcReader
) : IQueryReader {
    private var _selectFields: ISelectFieldCollection? = null

    override val selectFields: ISelectFieldCollection get() {
        val theSelectFields = _selectFields
        // The collection is built once; later reads return the cached instance.
        return theSelectFields ?: createSelectFields()
    }

    override fun next(): Boolean {
        return dynamicCalcReader.next()
    }

    private fun createSelectFields(): ISelectFieldCollection {
        val fields = SelectFieldCollection()
        for (field in query.dimensions) {
            fields.add(DimensionField(dynamicCalcReader, field))
        }
        // Only the first measure gets a field, since the reader exposes a single current value per
        // row.
        fields.add(MeasureField(dynamicCalcReader, query.measures.get(0)))
        _selectFields = fields
        return fields

    }

    override fun close() {
        // Readers that are not Closeable are left open.
        if (dynamicCalcReader is Closeable) {
            (dynamicCalcReader as Closeable).close()
        }
    }

    private class DimensionField(private val reader: IDynamicCalcReader, override val dimension: Dimension) : IDimensionSelectField {
        override val current: Int get() {
            // Reads the dimension's member at its position in the current key, so the result
            // changes after each next().
            return reader.currentDimensionKey.get(dimension.position)
        }

        override val name: String get() {
            return dimension.name
        }

    }


    private class MeasureField(private val reader: IDynamicCalcReader, private val measure: Measure) : IMeasureSelectField {
        override val current: Any? get() {
            return reader.currentValue
        }

        override val name: String get() {
            return measure.name
        }


        fun getMeasure(): Measure {
            return measure
        }
    }
}
