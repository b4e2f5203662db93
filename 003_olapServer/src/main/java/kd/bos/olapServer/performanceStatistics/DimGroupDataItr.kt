/*
 * Steps an iterator from IntArraySequenceBuilder, which writes one member index per dimension into
 * resultIntArray for each row. For every row that next() yields, it bumps the row counter, puts a
 * generated decimal into the first measure slot, and counts the row's dynamic-calc members. The
 * builder is either made here from every member position of each dimension or passed in, in which
 * case its resultArray is read. Row values are only meaningful after next() has returned true.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.MemberStorageTypes
import org.decimal4j.immutable.Decimal6f

class DimGroupDataItr(
        private val dimensions: Array<Dimension>,
        measures: Array<Measure>,
        intArraySequenceBuilder: IntArraySequenceBuilder? = null,
        private val dataValueSuffix: Int = 19
): IIterator {
    val resultIntArray: IntArray
    private val _intArrayIterator: IIterator
    /**
     * == 当前的迭代行，-1表示未开始
     */
    private var _currentRowIndex = -1L
    val currentRowIndex get() = _currentRowIndex

    private var _dynamicCalcMemberCount = -1
    val dynamicCalcMemberCount get() = _dynamicCalcMemberCount
    private val _intArraySequenceBuilder: IntArraySequenceBuilder

    /**
     * Only slot 0 is ever written; the other measure slots stay null.
     */
    private var _currentRowMeasureValue: Array<Any?> = arrayOfNulls(measures.size)
    val currentRowMeasureValue get() = _currentRowMeasureValue

    init {
        require(measures.isNotEmpty())
        require(dimensions.isNotEmpty())

        if (intArraySequenceBuilder == null) {
            // Every position starts at -1 until the builder's iterator fills it in.
            resultIntArray = IntArray(dimensions.size){ -1 }
            val builder = IntArraySequenceBuilder(resultIntArray)
            dimensions.withIndex().forEach { (i, dim) ->
                builder.setArrayValue(i, dim.members.map { it.position }.toIntArray() )
            }
            _intArraySequenceBuilder = builder
        } else {
            resultIntArray = intArraySequenceBuilder.resultArray
            _intArraySequenceBuilder = intArraySequenceBuilder
        }
        _intArrayIterator  = _intArraySequenceBuilder.build()
    }

    override fun next(): Boolean {
        val hasData = _intArrayIterator.next()
        if (hasData){
            ++_currentRowIndex
            // The unscaled value at scale 2 gives the row number and the suffix as its two
            // decimals, for example row 3 with suffix 19 gives 319, which is 3.19.
            _currentRowMeasureValue[0] = Decimal6f.valueOfUnscaled(_currentRowIndex * 100 + dataValueSuffix, 2)
            dynamicCalcMemberCount()
        }
        return hasData
    }

    /**
     * Resets the count to 0 on each row, then counts the dimensions whose current member has
     * DynamicCalc storage; before the first row the value stays -1.
     */
    private fun dynamicCalcMemberCount(){
        _dynamicCalcMemberCount = 0
        resultIntArray.indices.forEach { index ->
            val mem = dimensions[index].members[resultIntArray[index]]
            if (MemberStorageTypes.DynamicCalc == mem.storageType) {
                ++_dynamicCalcMemberCount
            }
        }
    }


}
