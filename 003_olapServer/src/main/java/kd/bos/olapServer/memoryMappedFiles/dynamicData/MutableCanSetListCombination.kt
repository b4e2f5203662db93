/*
 * Presents one index range over two stores. Indices below switchSize live in an in-memory
 * MutableList, and the rest live in a serialized list, shifted down by switchSize. The factory
 * creates that serialized list only when it is first needed. Add fills the in-memory part up to
 * switchSize before spilling over, so a combined index is switchSize plus the serialized list's
 * own index. Decimal and big-integer values entering the in-memory part must pass
 * OperateUtils.isInScope.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.Closeable
import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.dataSources.ArrayJsonReader
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getRuntimeException
import kd.olap.fel.common.OperateUtils

internal class MutableCanSetListCombination<T> internal constructor(
    private val runtimeList: MutableList<T>,
    private val getSerializeListFunc: () -> IMutableCanSetList<T>,
    private val switchSize: Int
) : IMutableCanSetList<T>, IDataContainer {

    override fun set(index: Int, value: T) {
        if (index < switchSize) {
            checkInScope(value)
            runtimeList[index] = value
        } else {
            // With switchSize 2, index 3 lands at serialized index 1; this access creates the
            // serialized list if it is absent.
            serializeList[index - switchSize] = value
        }
    }

    override fun add(value: T): Int {
        val runtimeListSize = runtimeList.size
        if (runtimeListSize < switchSize) {
            checkInScope(value)
            runtimeList.add(value)
            return runtimeListSize
        }

        return switchSize + serializeList.add(value)
    }

    override fun get(index: Int): T {
        return if (index < switchSize) runtimeList[index] else serializeList[index - switchSize]
    }

    /**
     * Reads the backing field, so counting never creates the serialized list.
     */
    override val count: Int
        get() = runtimeList.size + (_serializeList?.count ?: 0)

    private var _serializeList: IMutableCanSetList<T>? = null

    // 首次使用时才创建序列化列表
    private val serializeList: IMutableCanSetList<T> get() = _serializeList ?: getSerializeListFunc().apply { _serializeList = this }

    override fun force() {
        (runtimeList as? IDataContainer)?.force()
        (_serializeList as? IDataContainer)?.force()
    }

    override fun close() {
        (runtimeList as? Closeable)?.close()
        (_serializeList as? Closeable)?.close()
    }

    private companion object {
        /**
         * Throws a runtime exception naming the allowed decimal bounds and the offending value;
         * values of other types pass unchecked.
         */
        private fun checkInScope(value: Any?) {
            if (value is BigDecimal) {
                if(!OperateUtils.isInScope(value)) {
                    throw Res.MutableCanSetListCombinationException_1.getRuntimeException(ArrayJsonReader.minDecimal, ArrayJsonReader.maxDecimal, value)
                }
            } else if (value is BigInteger) {
                if(!OperateUtils.isInScope(value)) {
                    throw Res.MutableCanSetListCombinationException_1.getRuntimeException(ArrayJsonReader.minDecimal, ArrayJsonReader.maxDecimal, value)
                }
            }
        }
    }
}
