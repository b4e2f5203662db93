/*
 * Manages one dimension's list pages as a chain of memory-mapped files: container 0 lives in
 * pages.mv3dat and container N in pagesN.mv3dat under the dimension name. The constructor opens
 * file 0, reads the stored container count from its ListPageMetadata header and then opens the
 * remaining files in order. getOrAddContainer appends a page in memory only; force writes the
 * in-memory count back into file 0's header and then flushes every page, so a later constructor or
 * clone sees the new files. clone shares file 0's metadata and reuses or clones the pages already
 * open.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.nio.file.Paths

import kd.bos.olapServer.collections.IBigListProvider
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

class BigPageListProvider : IBigListProvider<MutableListPage>, ICloneable<BigPageListProvider>,
    IDataContainer {

    override val firstContainer: MutableListPage
        get() = _container0

    override val lastContainer: MutableListPage
        get() = getContainer(_containerCount - 1)

    /**
     * Container 0 is kept outside the array, so array slot i holds container i + 1.
     */
    override fun getContainer(containerIndex: Int) =
        if (containerIndex == 0) _container0
        else _containers[containerIndex - 1]

    override val containerCount: Int
        get() = _containerCount

    override fun getOrAddContainer(containerIndex: Int): MutableListPage {
        // Only an index not yet present may be requested; existing containers are reached through
        // getContainer.
        require(containerIndex >= containerCount)
        val bufferResource = bufferProvider.getOrCreate(getPath(containerIndex), isReadOnly)
        val listPageMeta = ListPageMetadata(bufferResource)
        // copyOf grows the array to containerIndex slots, so the new page fills the last slot;
        // e.g. with 3 containers (2 in the array), index 3 gives a 3-slot array and sets slot 2.
        _containers = _containers.copyOf(containerIndex).apply {
            this[containerIndex - 1] = MutableListPage(listPageMeta)
        }.requireNoNulls()
        // The header count is not changed here; it is written to file 0 by force.
        ++_containerCount
        return _containers[containerIndex - 1]
    }

    private fun getPath(containerIndex: Int) = if (containerIndex == 0)
        Paths.get(dimensionName, "pages.mv3dat").toString()
    else
        Paths.get(dimensionName, "pages${containerIndex}.mv3dat").toString()

    /** 不复制存储空间 */
    override fun clone(): BigPageListProvider {
        // 避免不必要的 clone
        val containerCount = _listPageMeta0.containerCount
        // Returns this when the stored count still equals the in-memory count and every page
        // returns itself from clone; otherwise a new provider is built.
        return if (containerCount == _containerCount &&
            _container0.clone() === _container0 &&
            _containers.all { it.clone() === it })
            this
        else
            BigPageListProvider(this)
    }

    override fun close() {
        _container0.close()
        _containers.forEach { it.close() }
    }

    override fun force() {
        // Must run before the page flushes so that file 0's header records containers added since
        // this instance opened it.
        _listPageMeta0.containerCount = _containerCount
        _container0.force()
        _containers.forEach { it.force() }
    }

    private val bufferProvider: IByteBufferProvider
    private val dimensionName: String
    private val isReadOnly: Boolean
    private val _listPageMeta0: ListPageMetadata      // 因为要用于修改 containerCount
    private val _container0: MutableListPage
    private var _containers: Array<MutableListPage>
    private var _containerCount: Int

    constructor(bufferProvider: IByteBufferProvider, dimensionName: String, isReadOnly: Boolean) {
        this.bufferProvider = bufferProvider
        this.dimensionName = dimensionName
        this.isReadOnly = isReadOnly
        val bufferResource0 = bufferProvider.getOrCreate(getPath(0), isReadOnly)
        _listPageMeta0 = ListPageMetadata(bufferResource0)
        _container0 = MutableListPage(_listPageMeta0)

        val containerCount = _listPageMeta0.containerCount
        _containerCount = containerCount
        // A stored count of 1 means only file 0 exists, so the shared empty array is used instead
        // of allocating one.
        _containers = if (containerCount == 1)
            EmptyContainer
        else
            Array(containerCount - 1) {
                val bufferResource = bufferProvider.getOrCreate(getPath(it + 1), isReadOnly)
                MutableListPage(ListPageMetadata(bufferResource))
            }
    }

    private constructor(cloneSource: BigPageListProvider) {
        // The count comes from the shared header, which can exceed the source's in-memory count
        // after another instance called force; slots beyond the old array are then opened from
        // their files.
        val containerCount = cloneSource._listPageMeta0.containerCount
        val oldContainers = cloneSource._containers

        bufferProvider = cloneSource.bufferProvider
        dimensionName = cloneSource.dimensionName
        isReadOnly = cloneSource.isReadOnly
        _listPageMeta0 = cloneSource._listPageMeta0
        _container0 = cloneSource._container0.clone()
        _containers = if (containerCount == 1)
            EmptyContainer
        else
            Array(containerCount - 1) {
                if (it in oldContainers.indices)
                    oldContainers[it].clone()
                else {
                    val bufferResource =
                        bufferProvider.getOrCreate(
                            getPath(it + 1),
                            cloneSource.isReadOnly
                        )
                    MutableListPage(ListPageMetadata(bufferResource))
                }
            }
        // Adds one for container 0, so the result equals the header value read above.
        _containerCount = _containers.size + 1
    }

    companion object {
        /////////////////////////
        //     静态对象缓存
        /////////////////////////

        @Suppress("ObjectPropertyName")
        private val EmptyContainer = emptyArray<MutableListPage>()
    }
}
