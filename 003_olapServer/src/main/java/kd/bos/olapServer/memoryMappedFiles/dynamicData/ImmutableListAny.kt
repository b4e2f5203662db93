/*
 * List of arbitrary values built from an int list, a heap and an encoding. Cloning requires the
 * int list to implement ICloneable and return an IImmutableListInt, otherwise it throws
 * NotSupportedException; the heap is cloned too, and the encoding is shared.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.NotSupportedException

class ImmutableListAny(listInt: IImmutableListInt, heap: ImmutableHeapByte, encoding: IEncoding)
    : AbstractImmutableListAny<IImmutableListInt, ImmutableHeapByte>(listInt, heap, encoding), ICloneable<ImmutableListAny> {

    override fun clone(): ImmutableListAny {
        @Suppress("UNCHECKED_CAST")
        val cloneable = listInt as? ICloneable<IImmutableListInt>
        val firstClone = cloneable?.clone() ?: throw NotSupportedException("" + listInt + " not support ICloneable.")
        val clonedListInt = firstClone as? IImmutableListInt ?: throw NotSupportedException("" + listInt + " clone() not override.")
        return ImmutableListAny(clonedListInt, heap.clone(), encoding)
    }
}
