/*
 * Selects, for one base row key, the override entries whose keys match it under the command's
 * scope filter. The constructor turns each filter into a BitSet of member positions for its cube
 * dimension. findFactors returns a lazy iterator that tests each candidate in array order. A fixed
 * coordinate must equal the row key's coordinate. A coordinate of -1 acts as a wildcard, limited
 * by that dimension's set when the set is non-empty.
 */
package kd.bos.olapServer.computingEngine

import java.util.BitSet

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.metadata.Cube

internal class FindComputingFactor(cube: Cube, scope: ComputingCommandInfo) {
    private val scopeArray: Array<BitSet?>
    fun findFactors(baseRowKey: IDimensionKeys, factors: Array<OverrideData>): IReferenceIterator<OverrideData> {
        return FactorIterator(baseRowKey, factors)
    }

    private inner class FactorIterator(private val baseRowKey: IDimensionKeys, private val factors: Array<OverrideData>) : IReferenceIterator<OverrideData> {
        /**
         * The iterator starts before the first entry, so next must return true before current is
         * read.
         */
        private var index = -1
        private var _current: OverrideData? = null
        override val current: OverrideData
            get() = _current!!

        override operator fun next(): Boolean {
            while (++index < factors.size) {
                if (compareKeys(baseRowKey, factors[index])) {
                    _current = factors[index]
                    return true
                }
            }
            return false
        }

        private fun compareKeys(baseRowKey: IDimensionKeys, overrideKey: OverrideData): Boolean {
            // Keys of different lengths never match.
            if (baseRowKey.count != overrideKey.count) {
                return false
            }
            for (i in 0 until baseRowKey.count) {
                if (overrideKey.get(i) == -1) {
                    val set = scopeArray[i]
                    // Example: if a filter on dimension 1 allows positions 3 and 5, a -1 there
                    // matches row position 3 but not 4. An unfiltered dimension has an empty set
                    // and matches any position.
                    if (!set!!.isEmpty && !set[baseRowKey[i]]) {
                        return false
                    }
                } else if (baseRowKey[i] != overrideKey.get(i)) {
                    return false
                }
            }
            return true
        }

    }

    init {
        scopeArray = arrayOfNulls<BitSet>(cube.dimensions.count())
        for (i in scopeArray.indices) {
            scopeArray[i] = BitSet()
        }
        val dimIndex: HashMap<String?, Int?> = HashMap<String?, Int?>()
        for (i in scopeArray.indices) {
            dimIndex[cube.dimensions[i].name] = i
        }
        for (filter in scope.filter) {
            var i = -1
            val nullableI = dimIndex[filter.name]
            if (nullableI != null) {
                i = nullableI
            }
            // A filter naming a dimension that is not in the cube throws IllegalArgumentException.
            require(i != -1)
            for (member in filter.values) {
                scopeArray[i]!![cube.dimensions[i].members[member].position] = true
            }
        }
    }
}
