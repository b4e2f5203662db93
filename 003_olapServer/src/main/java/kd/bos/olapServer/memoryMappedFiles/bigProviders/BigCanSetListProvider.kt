/*
 * Splits one large list across containers, where each container pairs a list resource with a
 * second "heap" resource. getOrAddContainerCore builds the containers: mutable ones when writable,
 * and immutable or empty ones when read-only. clone2 makes a copy of the provider that keeps
 * existing containers and adds new ones once the last container is full. The count-based clone is
 * not supported.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.memoryMappedFiles.dynamicData.HeapByteMetadata
import kd.bos.olapServer.memoryMappedFiles.dynamicData.ImmutableHeapByte
import kd.bos.olapServer.memoryMappedFiles.dynamicData.ImmutableListAny
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableCanSetListAny
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableHeapByte
import kd.bos.olapServer.query.EmptyImmutableList

/**
 * Big list backed by memory mapped files.
 */
class BigCanSetListProvider<TContainer : IImmutableList<*>> : AbstractBigListProvider<TContainer> {

    /**
     * isReadOnly decides both whether a missing list resource yields an empty list and which
     * container types are built.
     */
    constructor(
            files: BigCanSetListFileProvider,
            isReadOnly: Boolean)
            : super(files, isReadOnly)

    /**
     * A resource other than [ByteBufferResource] counts as existing when it has data.
     */
    private fun resourceExist(res: IByteBufferResource): Boolean {
        return if (res is ByteBufferResource) res.exists() else res.length != 0L
    }

    override fun getOrAddContainerCore(containerIndex: Int): TContainer {
        val listBufferRes = createResource(containerIndex)
        // A second resource for the same container index, tagged "heap", backs the heap bytes next
        // to the list.
        val heapBufferRes = createResource(containerIndex, "heap")

        //deal with only read mode
        if (isReadOnly && !resourceExist(listBufferRes))
            // In read-only mode, a container whose list resource has no data becomes a shared
            // empty list, and no metadata is built over it.
            return EmptyImmutableList.default as TContainer


        val listMetadata = ListMetadata(listBufferRes)
        val heapMetadata = HeapByteMetadata(heapBufferRes)
        // The int list over the list metadata is built the same way in both modes; only the heap
        // wrapper and the container type differ.
        val listInt = MutableCanSetListAny.MutableCanSetListInt(listMetadata)
        val encoding = Encoding()
        return if (isReadOnly) {
            val heapByte = ImmutableHeapByte(heapMetadata)
            ImmutableListAny(listInt, heapByte, encoding)
        } else {
            val heapByte = MutableHeapByte(heapMetadata)
            MutableCanSetListAny(listInt, heapByte, encoding)
        } as TContainer
    }

    override fun clone(newContainerCount: Int): BigCanSetListProvider<TContainer> {
        throw NotSupportedException()
    }

    /**
     * Clones the provider with a cloned last container; when that container has reached
     * [containerMaxSize] items, more containers are added.
     */
    fun clone2(containerMaxSize: Int): BigCanSetListProvider<TContainer> {
        val originalLastList = lastContainer
        val originalContainerCount = containerCount
        // Only the last container is cloned up front, because its item count decides whether new
        // containers are needed.
        val newLastList = safeClone(this, originalContainerCount - 1)
        // For example, with containerMaxSize 1000 and a last container holding 1000 items, the
        // count comes from getNextContainerCount; at 999 items it stays unchanged.
        val newContainerCount = (if (newLastList.count >= containerMaxSize)
            fileProvider.getNextContainerCount(originalContainerCount)
        else
            originalContainerCount)
        // A single container that safeClone returned unchanged means there is nothing to copy, so
        // the same provider is returned.
        if (newContainerCount == 1 && originalLastList === newLastList) {
            return this
        }
        val cloneContainers = arrayOfNulls<Any?>(newContainerCount)
        (0 until newContainerCount).forEach {
            // Earlier containers are cloned, the last one reuses the clone made above, and indices
            // past the original count get fresh containers.
            cloneContainers[it] = when {
                it in 0 until originalContainerCount - 1 -> safeClone(this, it)
                it == originalContainerCount - 1 -> newLastList
                else -> getOrAddContainerCore(it)
            }
        }

        return BigCanSetListProvider(this, cloneContainers)
    }
    /**
     * Creates a cloned provider from an existing one.
     */
    private constructor(cloneObj: AbstractBigListProvider<TContainer>, newContainers: Array<Any?>)
        : super(cloneObj, newContainers.requireNoNulls())

}
