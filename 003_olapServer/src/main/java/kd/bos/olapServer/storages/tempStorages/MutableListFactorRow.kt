/*
 * Stores factor nodes column by column in three parallel lists: the next link, the factor id and
 * the value. Each read rebuilds a CalcUnitFactorNode from the three columns. When the lists start
 * empty, construction seeds index 0 with CalcUnitFactorNode.Empty, so added entries begin at index
 * 1. Only the value column can be changed in place.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListInt

class MutableListFactorRow(private val nextList: IMutableListInt, private val factorIDList: IMutableListInt,private val factorValueList: IMutableCanSetList<Any?>) : IMutableList<CalcUnitFactorNode>, Closeable {
    public fun updateFactorValue(index: Int, newValue: Any?) {
        // count is read from the value list, so this bound assumes all three columns have the same
        // length; add keeps them equal by appending to each one.
        require(index in 0 until factorValueList.count)
        factorValueList[index] = newValue
    }

    override val count: Int
        get() = factorValueList.count

    override fun add(value: CalcUnitFactorNode):Int {
        nextList.add(value.next)
        factorIDList.add(value.factorId)
        // The index returned for the new node is the position it got in the value list.
        return factorValueList.add(value.value)
    }
    
    override fun get(index: Int): CalcUnitFactorNode {
        return CalcUnitFactorNode( nextList[index], factorIDList[index], factorValueList[index])
    }

    override fun close() {
        (nextList as? Closeable)?.close()
        (factorIDList as? Closeable)?.close()
        (factorValueList as? Closeable)?.close()
    }
    init {
        if (this.count == 0)
            this.add(CalcUnitFactorNode.Empty)
    }

}
