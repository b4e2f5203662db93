/*
 * Keeps a list of arbitrary values as ints backed by a byte heap. Null and undefined become 0, and
 * a value whose encoding yields a non-negative int is stored inline, flagged with setTrue(31). Any
 * other value has its encoded bytes written to the heap, and the list stores the heap position.
 * Add and set treat a positive old slot as a heap node to free or reuse, and a negative one as
 * inline data.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListInt

internal class MutableCanSetListAny(
    listInt: IMutableCanSetListInt,
    heap: IMutableHeapByte,
    encoding: IEncoding
) : AbstractImmutableListAny<IMutableCanSetListInt, IMutableHeapByte>(listInt, heap, encoding),
    IMutableCanSetList<Any?>, IDataContainer {

    internal class MutableCanSetListInt internal constructor(metadata: ListMetadata) : MutableListInt(metadata) {
        /**
         * Rounds capacity up with 24 bytes held back: validCount 100 gives 124, which falls in the
         * first band, so the result is 1024 - 24 = 1000; validCount 2000 gives 131072 - 24; past
         * 256KB it grows to validCount plus 8MB.
         */
        override fun getMinSize(validCount: Int): Int {
            // 留出24字节的空间
            return when (validCount + 24) {
                in 0 until (1 shl 10) -> (1 shl 10)
                in (1 shl 10) until (1 shl 17) -> (1 shl 17) // 恰好申请128KB的内存，超过内存页的大小
                in (1 shl 17) until (1 shl 18) -> (1 shl 18) // 恰好申请256KB的内存，超过内存页的大小
                else -> validCount + (1 shl 23)
            } - 24
        }

        override fun clone(): MutableCanSetListInt {
            // Reuses this instance while the metadata version is unchanged, otherwise builds a new
            // one over the same metadata.
            return if (_initVersion == metadata.version) this else
                MutableCanSetListInt(metadata)
        }
    }

    override fun add(value: Any?): Int {
        if (value === undefined || value == null) {
            return listInt.add(0)
        }

        val intValue = encoding.encode(value, encodeContext)
        return if (intValue < 0) {
            // Position 0 tells the heap to allocate a fresh node.
            val position = heap.update(0, encodeContext.current, encodeContext.len)
            listInt.add(position)
        } else {
            listInt.add(intValue.setTrue(31))
        }
    }

    override fun set(index: Int, value: Any?) {
        if (value == null) {
            val oldValue = listInt[index]
            if (oldValue > 0) {
                heap.remove(oldValue)
            }

            listInt[index] = 0
            return
        }

        // Undefined leaves the slot untouched, whereas add stores 0 for it.
        if (value === undefined) {
            return
        }

        val intValue = encoding.encode(value, encodeContext)
        if (intValue < 0) {
            val oldPosition = listInt[index]
            // An inline or empty old slot gets a new heap node; an existing node is rewritten in
            // place when the heap can keep its size.
            listInt[index] = heap.update(if (oldPosition < 0) 0 else oldPosition, encodeContext.current, encodeContext.len)
        } else {
            val oldValue = listInt[index]
            if (oldValue > 0) {
                heap.remove(oldValue)
            }

            listInt[index] = intValue.setTrue(31)
        }
    }

    override fun force() {
        (listInt as? IDataContainer)?.force()
        (heap as? IDataContainer)?.force()
    }
}
