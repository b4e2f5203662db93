/*
 * Holds metric values for cells addressed by one member name per dimension, keyed by MembersKey in
 * a hash map. Each cell holds a MetricLinkedList of values per measure name. set creates cells on
 * demand, and get, the per-measure iterator and toString read from them.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

class CellSet(dimensions: Array<String>, measures: Array<String>)// todo: use theta table to storage
{
    private var valueMap: MutableMap<MembersKey, MetricLinkedList>
    private val measures: ArrayList<String>
    /**
     * Maps each dimension name to its position; the code here only uses its size, to check how
     * many coordinates are given.
     */
    private val selectAxes: MutableMap<String, Int>

    /**
     * When true, null values do not create missing cells, and the flag is passed to each update.
     */
    var isFromQuery: Boolean

    val count: Int

    get() {
        return this.valueMap.size
    }

    init {
        this.valueMap = HashMap()
        this.selectAxes = HashMap()
        this.measures = ArrayList()
        this.isFromQuery = false

        for (index in dimensions.indices) {
            this.selectAxes[dimensions[index]] = index
        }

        for (measure in measures) this.measures.add(measure)
    }

    operator fun get(coordinates: Array<String>, metricName: String): Any? {
        // For example, a set built with two dimensions rejects ["A"] and ["A","B","C"] but accepts
        // ["A","B"].
        if (coordinates.size != this.selectAxes.size) {
            throw Res.getRuntimeException(Res.CellSetException_1, this.selectAxes.size)
        }

        val key = MembersKey(coordinates)
        val list = this.valueMap[key]

        // Null means the cell does not exist or has no value for that metric.
        return list?.getValue(metricName)
    }

    operator fun set(coordinates: Array<String>, metricName: String, metricValue: Any?) {
        if (coordinates.size != this.selectAxes.size) {
            throw Res.getRuntimeException(Res.CellSetException_1, this.selectAxes.size)
        }

        val key = MembersKey(coordinates)
        var metricsLink = this.valueMap[key]
        if (metricsLink == null) {
            // A missing cell is not created for a null value when the set is filled from a query.
            if (metricValue == null && this.isFromQuery) {
                return
            }

            metricsLink = MetricLinkedList()
            metricsLink.update(metricName, metricValue, this.isFromQuery)
            // The map keeps a key built from its own copy of the array, not the caller's array,
            // which the caller may reuse.
            val os = coordinates.copyOf()
            this.valueMap[MembersKey(os)] = metricsLink
        } else {
            metricsLink.update(metricName, metricValue, this.isFromQuery)
        }
    }

    /**
     * The pairs cover only cells with a non-null value for the measure.
     */
    fun getMetricEntries(measureName: String): Iterator<Pair<MembersKey,Any>> = Itr(measureName)

    override fun toString(): String {
        val result = StringBuilder()
        for (elem in this.valueMap.entries) {
            val row = this.entryToString(elem)
            if (row.isNotEmpty()) {
                if (result.isNotEmpty()) {
                    result.appendLine()
                }

                result.append(row.toString())
            }
        }

        return result.toString()
    }

    /**
     * Formats a cell as its coordinates followed by its non-null measures, named only when there
     * is more than one measure. For example, cell ["A","B"] with amt=5 gives "[A, B, 5]" for
     * measures [amt], and "[A, B, amt=5, qty=2]" for measures [amt, qty]. A cell with no non-null
     * measure gives an empty builder, which toString skips.
     */
    private fun entryToString(entry: MutableMap.MutableEntry<MembersKey, MetricLinkedList>): StringBuilder {
        val result = StringBuilder("[")
        var invalidFlg = true

        if (entry.key.count > 0) {
            result.append(entry.key.getKey(0))
        }

        for (index in 1..<entry.key.count) {
            result.append(", " + entry.key.getKey(index))
        }

        for (m in this.measures) {
            val value1 = entry.value.getValue(m)
            if (value1 != null) {
                invalidFlg = false
                result.append(", ")
                if (this.measures.size > 1) {
                    result.append("" + m + '=')
                }

                result.append("" + value1)
            }
        }

        if (invalidFlg) {
            return StringBuilder()
        }

        result.append("]")
        return result
    }

    internal inner class Itr(private val measureName: String) : Iterator<Pair<MembersKey, Any>> {
        private var cursor: Iterator<MutableMap.MutableEntry<MembersKey, MetricLinkedList>> = valueMap.entries.iterator()
        private var currentKeys: MembersKey? = null
        private var currentValue: Any? = null

        /**
         * hasNext does the advancing: it moves the cursor to the next cell with a non-null value
         * and caches it. Callers must call it once before each next.
         */
        override fun hasNext(): Boolean {
            while(cursor.hasNext()) {
                val entry = cursor.next()
                this.currentValue = entry.value.getValue(this.measureName)
                if (this.currentValue != null) {
                    this.currentKeys = entry.key
                    return true
                }
            }

            return false
        }

        /**
         * Returns the pair cached by the last hasNext that returned true.
         */
        override fun next(): Pair<MembersKey, Any> {
            return Pair(this.currentKeys!!, this.currentValue!!)
        }
    }
}
