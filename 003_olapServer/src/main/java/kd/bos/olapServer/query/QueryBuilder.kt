/*
 * Builds a Query against one cube's metadata. Filters are folded into query.filter with and, and
 * field names are sorted into the query's dimensions or measures. parseCommand applies a
 * SelectCommandInfo: it adds the command's filters, copies top and the two dynamic-calculation
 * flags, then selects fields. Every filter must name at least one member; otherwise check throws
 * before query.filter is changed.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.In
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.tools.Res

/**
 * 查询构建器
 */
class QueryBuilder(private val cubeMetadata: Cube, _query: Query) {

    constructor(cubeMetadata: Cube) : this(cubeMetadata, Query())

    val query: Query = _query

    private fun addFilterCore(filter: DimensionFilter) {
        check(filter)
        val currentFilter = query.filter
        // The first filter becomes query.filter as it is; each later one is joined to the existing
        // filter through and.
        query.filter = currentFilter?.and(filter) ?: filter
    }

    private fun check(filter: DimensionFilter) {
        if (filter.members.isEmpty()) {
            throw Res.getRuntimeException(Res.QueryTaskBuilderException_1, filter.dimension)
        }
    }

    fun addFilter(dimension: Dimension, members: Array<Member>) {
        val newFilter = In(dimension, *members)
        addFilterCore(newFilter)
    }

    fun addFilter(dimensionName: String, memberNames: List<String>) {
        val dim = cubeMetadata.dimensions[dimensionName]
        val newFilter = DimensionFilter(dim)
        // Members are resolved through the dimension's members indexer and added in list order.
        memberNames.mapTo(newFilter.members) { dim.members[it] }
        addFilterCore(newFilter)
    }

    fun addFilter(filters: Iterable<DimensionFilter>) {
        val andFilter = AndFilter()
        // All filters are checked and cloned into a local AndFilter first. A failing filter
        // therefore leaves query.filter untouched, and an empty input changes nothing.
        for (filter in filters) {
            check(filter)
            andFilter.add(filter.clone())
        }
        if (andFilter.hasChildren) {
            val currentFilter = query.filter
            val newFilter: Filter?
            when {
                currentFilter == null // 没有where条件判断
                -> newFilter = andFilter
                // An existing single DimensionFilter is added as one more child, so the result
                // stays one flat AND.
                currentFilter is DimensionFilter -> { // 是否是维度成员
                    andFilter.add(currentFilter)
                    newFilter = andFilter
                }
                else -> newFilter = currentFilter.and(andFilter)
            }
            query.filter = newFilter
        }
    }

    fun addSelectField(fieldName: String) {
        // A name found among both dimensions and measures is taken as a dimension. A name already
        // selected is ignored, and a name that is neither throws.
        val dim = cubeMetadata.dimensions.tryGet(fieldName)
        if (dim != null) {
            val dimensions = query.dimensions
            if (!dimensions.containsKey(fieldName))
                dimensions.add(dim)
            return
        }
        val measure = cubeMetadata.measures.tryGet(fieldName)
        if (measure != null) {
            val measures = query.measures
            if (!measures.containsKey(fieldName))
                measures.add(measure)
            return
        }
        throw Res.getIndexOutOfBoundsException(Res.QueryTaskBuilderException_2, fieldName, cubeMetadata.name)
    }

    fun parseCommand(command: SelectCommandInfo) {
        val dimensionNames = command.dimensions
        val measureNames = command.measures
        for (filter in DimensionFilterCollection.from(cubeMetadata.dimensions, command.filter))
            addFilterCore(filter)
        this.query.top = command.top
        this.query.excludeDynamicCalcResult = command.excludeDynamicCalcResult
        this.query.includeDynamicMemberWhenNullFilter = command.includeDynamicMemberWhenNullFilter
        // Dimensions are selected before measures, each in the order the command lists them.
        for (dimName in dimensionNames) {
            addSelectField(dimName)
        }
        for (measureName in measureNames) {
            addSelectField(measureName)
        }
    }

}
