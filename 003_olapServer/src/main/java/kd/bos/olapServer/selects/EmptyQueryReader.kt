/*
 * Reader for a query that yields no rows: next() returns false from the first call. Its field
 * collection still matches the query's fields, so callers can read the column names without any
 * data.
 */
package kd.bos.olapServer.selects

class EmptyQueryReader(query: Query) : IQueryReader {
    override fun next(): Boolean = false

    override val selectFields: ISelectFieldCollection
        get() {
            return _fields
        }

    override fun close() {
    }

    private val _fields: ISelectFieldCollection

    init {
        // Fields are added dimensions first, then measures, then the optional row index field.
        val fields = SelectFieldCollection()
        for (dimField in query.dimensions) {
            fields.add(EmptyDimensionSelectField(dimField))
        }
        for (meaField in query.measures) {
            fields.add(EmptyMeasureSelectField(meaField.name))
        }
        if (query.includeRowIndexField)
            fields.add(RowIndexSelectFieldProxy(0, RowIndexSelectField.emptyRowIndexSelectField))
        _fields = fields
    }
}
