/*
 * Defines a named dimension filter, a dimension name with the values it keeps, and the helpers
 * that append such filters to a list. Both helpers check the input and add at most one item per
 * call. The list rejects a second item with the same name.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.tools.Res

class DimensionFilterItem(
        @JsonProperty("name")
        var name: String = String(),
        @JsonProperty("values")
        var values:MutableList<String> = mutableListOf<String>()
) {
    companion object {
        /**
         * Checks run in order: an empty name throws first, then an empty value array, then a name
         * already in the list. Only then is a new item built from a mutable copy of the values and
         * appended. For example, adding "region" to a list that already holds "region" throws, and
         * the list stays unchanged.
         */
        internal fun addFilter(filter: MutableList<DimensionFilterItem>, filterName: String, filterValue: Array<out String>) {
            when {
                filterName.isEmpty() -> throw Res.getRuntimeException(Res.DimensionFilterItemException_1)
                filterValue.isEmpty() -> throw Res.getRuntimeException(Res.DimensionFilterItemException_2)

                filter.any { it.name == filterName } ->
                    throw Res.getRuntimeException(Res.DimensionFilterItemException_3, filterName)

                filterValue.isNotEmpty() -> {
                    val filterItem = DimensionFilterItem(filterName, filterValue.toMutableList())
                    filter.add(filterItem)
                }
            }
        }

        /**
         * The vararg parameter compiles to the same JVM signature as the array overload, so this
         * extension needs its own JVM name.
         */
        @JvmName("addFilterTo")
        internal fun MutableList<DimensionFilterItem>.addFilter(filterName: String, vararg filterValue: String) = addFilter(this, filterName, filterValue)
    }

}
