/*
 * Stores rows as three parallel lists (dimension keys, measure value and a long key index), all
 * addressed by the same row index, and closes whichever backing lists are data containers.
 */
package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.dataEntities.IDimensionKeys

class RowList(
    private val keysList: IMutableList<IDimensionKeys>,
    private val valuesList: IMutableCanSetList<Any?>,
    private val keyIndexList: IMutableListLong
) : Closeable {
    val count: Int
        get() = keysList.count

    fun getDimensionKeys(index: Int): IDimensionKeys {
        return keysList[index]
    }

    fun getMeasureValues(index: Int): Any? {
        return valuesList[index]
    }

    fun getKeyIndex(index: Int): Long {
        return keyIndexList[index]
    }

    fun add(keys: IDimensionKeys, value: Any?, keyIndex: Long): Int {
        val result = keysList.add(keys)
        // Each list must return the same index as the keys list, which keeps rows aligned; a
        // mismatch throws IllegalArgumentException after the earlier lists were already appended.
        require(valuesList.add(value) == result)
        require(keyIndexList.add(keyIndex) == result)
        return result
    }

    override fun close() {
        (keysList as? IDataContainer)?.close()
        (valuesList as? IDataContainer)?.close()
        (keyIndexList as? IDataContainer)?.close()
    }
}
