/*
 * Aggregates results by dimension key. keyMap gives each key a row position, and
 * mainCubeRowIndexList and measureValueList hold that row's data at the same position. A repeated
 * key merges its measure value into the existing row, a new key appends a row, and
 * AggResultIterator reads the rows back in position order.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.olap.fel.common.OperateUtils

class MutableListAggResult(
    private val keyMap: IMutableIndexMap<IDimensionKeys>,
    private val mainCubeRowIndexList: IMutableListLong,
    private val measureValueList: IMutableCanSetList<Any?>
    ) : IMutableList<AggResult>,Closeable {


    override fun add(value: AggResult): Int {
        // A negative targetKeyIndexAtMainCube allows merging into an existing key. Otherwise the
        // key is always added as a new row, and its index n is encoded as -(n+1).
        val dimSeqNo = if (value.targetKeyIndexAtMainCube < 0) {
            keyMap.getOrAdd(value.key)
        } else {
            -(keyMap.add(value.key) + 1)
        }
        if (dimSeqNo >= 0) {
            // Existing row: the incoming value is combined with the stored one through
            // OperateUtils.add and written back at the same position.
            measureValueList[dimSeqNo] = OperateUtils.add(measureValueList[dimSeqNo], value.measureValue)
            return dimSeqNo
        }
        // New row: -3 decodes to 2, and both lists must append at position 2 or require throws.
        val newRowIndex = -dimSeqNo - 1
        var index = mainCubeRowIndexList.add(value.targetKeyIndexAtMainCube)
        require(newRowIndex == index)
        index = measureValueList.add(value.measureValue)
        require(newRowIndex == index)
        return newRowIndex
    }


    override fun get(index: Int): AggResult {
        throw NotSupportedException()
    }

    fun iterator(): IComputingResultIterator {
        return AggResultIterator()
    }

    override val count: Int
        get() = keyMap.count

    override fun close(){
        if(keyMap is Closeable)
        {
            keyMap.close()
        }
        if(mainCubeRowIndexList is Closeable)
        {
            mainCubeRowIndexList.close()
        }
        if(measureValueList is Closeable)
        {
            measureValueList.close()
        }
    }


    private inner class AggResultIterator : IComputingResultIterator {
        private var _currentIndex: Int

        init{
            _currentIndex = -1
        }


        override val mainCubeRowIndex: Long
            get() = mainCubeRowIndexList[_currentIndex]

        override val targetValue: Any?
            get() = measureValueList[_currentIndex]

        override val targetKey: IDimensionKeys
            get() = keyMap.getKey(_currentIndex)

        /**
         * The position starts at -1, so next must be called before any property is read.
         */
        override fun next(): Boolean {
            return ++_currentIndex < count
        }

    }

}
