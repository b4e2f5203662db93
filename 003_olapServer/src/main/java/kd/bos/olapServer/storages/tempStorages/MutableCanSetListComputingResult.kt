/*
 * Stores computing results as two parallel lists, measure values in one and main-cube key indexes
 * in the other, and presents them as one settable list of ComputingResult. Position i in both
 * lists belongs to the same result, so add and get rely on the two lists staying aligned. force
 * and close pass through only to the lists that implement IDataContainer or Closeable.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.computingEngine.ComputingResult

//用于存放计算结果，但是使用的是分散存储的结构（将key和value分别存放在两个数组中）。
class MutableCanSetListComputingResult(measureValueList:IMutableCanSetList<Any?>,
                                       keyIndexList:IMutableCanSetListLong) : IMutableCanSetList<ComputingResult>, IDataContainer {
    
    private val measureValueList:IMutableCanSetList<Any?>
    private val keyIndexList:IMutableCanSetListLong
    init{
        this.measureValueList = measureValueList
        this.keyIndexList = keyIndexList
    }
    
    override fun set(index: Int, value: ComputingResult) {
        measureValueList.set(index,value.measureValue)
        // Long.MIN_VALUE leaves the stored key index at this position unchanged, so only the
        // measure value is overwritten.
        if(value.targetKeyIndexAtMainCube != Long.MIN_VALUE)
        {
            keyIndexList.set(index,value.targetKeyIndexAtMainCube)
        }
    }

    override fun add(value: ComputingResult): Int {
        val index = measureValueList.add(value.measureValue)
        // Throws IllegalArgumentException if the key list appends at a different position, for
        // example 7 versus 6, because the pair would no longer line up.
        require(index == keyIndexList.add(value.targetKeyIndexAtMainCube))
        return index
    }

    override fun get(index: Int): ComputingResult {
        return ComputingResult(measureValueList.get(index),keyIndexList.get(index))
    }

    override val count: Int
        get() = measureValueList.count

    override fun force() {
        if(measureValueList is IDataContainer)
        {
            measureValueList.force()
        }
        if(keyIndexList is IDataContainer)
        {
            keyIndexList.force()
        }
    }

    override fun close() {
        if(measureValueList is Closeable)
        {
            measureValueList.close()
        }
        if(keyIndexList is Closeable)
        {
            keyIndexList.close()
        }
    }


}
