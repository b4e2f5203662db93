package kd.bos.olapServer.selects

import kd.bos.olapServer.query.models.Filter

/**
 * What a query reads from a cube: the selected dimensions and measures, in the order added, and
 * the filter the rows must match.
 */
class Query {
    val dimensions = DimensionKeyedCollection()
    val measures = MeasureKeyedCollection()
    var filter: Filter? = null

    /**
     * Adds the row index field after the dimensions and measures.
     */
    var includeRowIndexField: Boolean = false

    /**
     * Row limit; 0 means no limit.
     */
    var top: Long = 0L
    var excludeDynamicCalcResult: Boolean = false
    var includeDynamicMemberWhenNullFilter: Boolean = false
}
