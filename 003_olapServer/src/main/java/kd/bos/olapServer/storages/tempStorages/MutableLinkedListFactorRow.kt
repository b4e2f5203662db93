/*
 * Collects calculation-unit rows keyed by dimension keys. Each row holds a calc unit id, a
 * main-cube row index and the head of a linked chain of factor nodes kept in factorList. keyMap,
 * calcUnitIdList, mainCubeRowIndexList and factorLinkListEntry run in parallel by row position.
 * Adding a factor for an existing key pushes a node that points to the old head, so a chain reads
 * newest first until a link of 0 or less. CalcUnitRowIterator walks the rows in order and exposes
 * the head value and the chain's factors.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

//使用链表保存因子数据的结构类型
class MutableLinkedListFactorRow(
        private val keyMap: IMutableIndexMap<IDimensionKeys>,
        private val calcUnitIdList: IMutableListInt,
        private val mainCubeRowIndexList: IMutableListLong,
        private val factorLinkListEntry: IMutableCanSetListInt,
        private val factorList: MutableListFactorRow
    ) : IMutableList<CalcUnitFactor>,Closeable {

        override fun add(value: CalcUnitFactor): Int {
            // A negative mainCubeRowIndex lets an existing key be reused. Otherwise the key is
            // always added, and its index n is encoded as -(n+1) so both branches share one sign
            // convention: n = 4 gives -5.
            val dimSeqNo = if(value.mainCubeRowIndex< 0){
                keyMap.getOrAdd(value.targetKey)
            }else{
                -(keyMap.add(value.targetKey)+1)
            }
            if(dimSeqNo < 0){
                // Decodes the new row position, so -5 becomes 4; every parallel list must append
                // at that same position.
                val mapIndex = -dimSeqNo-1
                var index = calcUnitIdList.add(value.calcUnitId)
                require(index == mapIndex)
                index = mainCubeRowIndexList.add(value.mainCubeRowIndex)
                require(index == mapIndex)
                // A negative factor id starts the row with an empty chain, which is marked by link
                // 0.
                val linkId = if (value.factorId < 0) {
                    0
                } else {
                    factorList.add(CalcUnitFactorNode(value.factorId, value.value))
                }
                index = factorLinkListEntry.add(linkId)
                require(index == mapIndex)
                return mapIndex
            }
            // For an existing row, the new node links to the current head and becomes the head; a
            // negative factor id changes nothing.
            if (value.factorId >= 0) {
                factorLinkListEntry.set(dimSeqNo,
                    factorList.add(CalcUnitFactorNode(factorLinkListEntry[dimSeqNo], value.factorId, value.value)))
            }
            return dimSeqNo
        }

        fun updateTargetValue(index:Int,newValue:Any?){
            require(index >=0 && index< factorLinkListEntry.count)
            val lastFactorIndex = factorLinkListEntry[index]
            // With no head node (link 0 or less), a node with factor id 0 is appended as the new
            // head to carry the value. Otherwise the head node's value is replaced in place,
            // whatever its factor id.
            if(lastFactorIndex <= 0){
                factorLinkListEntry[index] = factorList.add(CalcUnitFactorNode(0,newValue))
            }else{
                factorList.updateFactorValue(lastFactorIndex,newValue)
            }
        }

        /**
         * Appends a row with an empty factor chain (link 0). Unlike the other add, the appended
         * indexes are not checked against the keyMap index. The key must be new.
         */
        fun add(targetKey: IDimensionKeys, calcUnitId: Int, mainCubeRowIndex:Long) {
            require( keyMap.getOrAdd(targetKey) < 0)
            calcUnitIdList.add(calcUnitId)
            mainCubeRowIndexList.add(mainCubeRowIndex)
            factorLinkListEntry.add(0)
        }

        override fun get(index: Int): CalcUnitFactor {
            throw NotSupportedException()
        }

        override val count: Int
            get() = keyMap.count

        val factorCount: Int
            get() = factorList.count

        private fun getFactorRows(index: Int): IReferenceIterator<CalcUnitFactorBasicNode> {
            require(index >= 0 && index < factorLinkListEntry.count)
            return FactorRowIterator(factorList, factorLinkListEntry[index])
        }

        fun iterator() = CalcUnitRowIterator()

        /**
         * Follows next links from startIndex and copies each node into a CalcUnitFactorBasicNode.
         * Iteration stops at the first link that is 0 or negative, so index 0 is never visited.
         */
        private class FactorRowIterator(private val  factorList: IMutableList<CalcUnitFactorNode>, startIndex: Int)
            : IReferenceIterator<CalcUnitFactorBasicNode> {
            private var _nextFactorIndex: Int
            private var _currentFactorRow: CalcUnitFactorBasicNode

            init{
                _nextFactorIndex = startIndex
                _currentFactorRow = CalcUnitFactorBasicNode.Empty
            }

            override val current: CalcUnitFactorBasicNode get() {
                return _currentFactorRow
            }
            override fun next():Boolean {
                if (_nextFactorIndex > 0) {
                    val curFactor = factorList[_nextFactorIndex]
                    _currentFactorRow = CalcUnitFactorBasicNode(curFactor.factorId, curFactor.value)
                    _nextFactorIndex = curFactor.next
                    return true
                }
                return false
            }



        }

        /**
         * Starts before the first row; next must return true before any accessor is read, since
         * every accessor indexes the lists with the current position.
         */
        inner class CalcUnitRowIterator : IComputingResultIterator {
            private var _factorArray: Array<Any?> = Array(0){null}
            private var _currentIndex: Int

            init{
                _currentIndex = -1
            }

            override fun next(): Boolean {
                return ++_currentIndex < count
            }

            val calcUnitId: Int
                get() = calcUnitIdList[_currentIndex]

            override val targetKey: IDimensionKeys
                get() = keyMap.getKey(_currentIndex)

            override val mainCubeRowIndex: Long
                get() = mainCubeRowIndexList[_currentIndex]

            override val targetValue: Any?
                get() {
                    // The target value is the value of the head node, which is the latest node
                    // pushed for this row.
                    val factorIndex = factorLinkListEntry[index]
                    return if (factorIndex > 0) factorList[factorIndex].value else null
                }

            val index: Int
                get() = _currentIndex

            val factorArray: Array<Any?>
                get() {
                    // Returns one reused buffer that each call clears and refills, so callers must
                    // copy it before the next call. The buffer grows to factorId + 1: ids 3 then 1
                    // grow it from size 0 to 4. A factor id that appears twice in one chain throws
                    // IllegalArgumentException.
                    val sourceFactorList = getFactorRows(_currentIndex)
                    var array = _factorArray
                    array.fill(null)
                    while (sourceFactorList.next()) {
                        val factor = sourceFactorList.current
                        val factorId = factor.factorId
                        //因子号不大于0的节点（如目标值节点）不放入因子数组
                        if (factorId <= 0) {
                            continue
                        }
                        if (array.size <= factorId) {
                            array = array.copyOf(factorId + 1)
                        }
                        if (array[factorId] != null) {
                            throw IllegalArgumentException("重复的因子填充， " + factorId + ": old=" + array[factorId] + ", new=" + factor.value)
                        }
                        array[factorId] = factor.value
                    }
                    _factorArray = array
                    return array
                }
        }

        /**
         * Closes each backing structure that implements Closeable; mainCubeRowIndexList is cast
         * and closed directly.
         */
        override fun close() {
            if(keyMap is Closeable)
            {
                keyMap.close()
            }
            if(calcUnitIdList is Closeable)
            {
                calcUnitIdList.close()
            }
            (mainCubeRowIndexList as Closeable).close()
            if(factorLinkListEntry is Closeable)
            {
                factorLinkListEntry.close()
            }
            if(factorList is Closeable)
            {
                factorList.close()
            }
        }


    }
