/*
 * Opens and builds per-dimension "min V3" bitmap indexes kept in byte buffers from an
 * IByteBufferProvider, each dimension under its own directory with main, last and memberIndexes
 * files plus big-page lists. create wraps a cube in a MinDimensionKeysList whose bitmaps are built
 * on demand: SharedMinMetadata caches one SharedMinDimensionMetadata per dimension position, which
 * maps a member position to a fixed number and builds that member's MinMutableBitmap over the
 * shared files. bind handles metadata events, and when a default member is created it sets one bit
 * for every existing row. create, tryGet and the event handlers need ctx.cubeResourcePool to be
 * non-null.
 */
package kd.bos.olapServer.storages.selectors

import java.nio.file.Paths

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.BigPageListProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.LastDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MainDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinBitmapData
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentFacade
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableVirtualListPage
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.storages.CubeResourcePool
import kd.bos.olapServer.storages.IMutableFixedNumberMap

class MinV3DimensionIndexSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : SelectorBase(bufferProvider, ctx) {

    /**
     * Fixed-number maps are fetched for every cube dimension at construction, but a dimension's
     * files are opened only the first time one of its members asks for a bitmap.
     */
    private inner class SharedMinMetadata(cube: Cube) {
        private val dims: Array<SharedMinDimensionMetadata?>
        private val fixedNumberMaps: Array<IMutableFixedNumberMap>

        init {
            val cubeDimensions = cube.dimensions
            // The `!!` throws NullPointerException when the context has no resource pool.
            fixedNumberMaps = ctx.cubeResourcePool!!.run {
                Array(cubeDimensions.count) { getMutableFixedNumberMap(cubeDimensions[it]) }
            }
            dims = arrayOfNulls(cubeDimensions.count)
        }

        fun createMinMutableBitmap(dimension: Dimension, member: Member): MinMutableBitmap {
            val dimPos = dimension.position
            // The cache is indexed by dimension.position, so positions must lie in 0 until the
            // cube's dimension count. Later calls for the same dimension reuse the files opened
            // here.
            val item = dims[dimPos] ?: run {
                val fixedNumberMap = fixedNumberMaps[dimPos]
                SharedMinDimensionMetadata(bufferProvider, fixedNumberMap, dimension.name)
                    .also { dims[dimPos] = it }
            }
            return item.createMinMutableBitmap(member)
        }
    }

    /**
     * Property initializers run in declaration order, so constructing an instance opens or creates
     * every file of the dimension at once. Paths are relative, for example main data for dimension
     * "D" is "D/main.<minV3 extension>".
     */
    private open class SharedMinDimensionMetadataBase(
        bufferProvider: IByteBufferProvider,
        dimensionName: String
    ) {
        val mainDataPath: String = getPath(dimensionName, MainPrefix, minV3Extension)
        val mainData: MainDataMetadata =
            MainDataMetadata(bufferProvider.getOrCreate(mainDataPath, false))
        val lastDataPath: String = getPath(dimensionName, LastPrefix, minV3Extension)
        val lastData: LastDataMetadata =
            LastDataMetadata(bufferProvider.getOrCreate(lastDataPath, false))
        /**
         * Combines main and last data; every bitmap built by this instance shares it.
         */
        val minBitmapData: MinBitmapData = MinBitmapData(mainData, lastData)
        val memberIndexesPath: String =
            getPath(dimensionName, MemberIndexesPrefix, minV3Extension)
        val arrayMetadata: ArrayMetadata =
            ArrayMetadata(bufferProvider.getOrCreate(memberIndexesPath, false))
        val memberIndexes: MutableArrayLong = MutableArrayLong(arrayMetadata)
        val provider: BigPageListProvider =
            BigPageListProvider(bufferProvider, dimensionName, false)
        val pages: MinMutableVirtualListPage =
            MinMutableVirtualListPage(provider)

        /**
         * memberId is a fixed number, not a member position. The segment info locates that
         * member's segments through memberIndexes and pages, and the facade exposes them as the
         * bitmap's index list.
         */
        fun createMinMutableBitmap(memberId: Int): MinMutableBitmap {
            val list: IMutableListSegmentInfo =
                MinMutableListSegmentInfo(memberId, memberIndexes, pages)
            val indexes =
                MinMutableListSegmentFacade(list)
            return MinMutableBitmap(memberId, minBitmapData, indexes)
        }
    }

    /**
     * Adds the step from member position to fixed number, so callers can pass Member objects.
     */
    private class SharedMinDimensionMetadata(
        bufferProvider: IByteBufferProvider,
        private val fixedNumberMap: IMutableFixedNumberMap,
        dimensionName: String
    ) : SharedMinDimensionMetadataBase(bufferProvider, dimensionName) {
        fun createMinMutableBitmap(member: Member): MinMutableBitmap {
            // getOrCreateFixedNumber gives a member that has no fixed number yet a fresh one,
            // which makes the bitmap lookup also a registration.
            val memberId = fixedNumberMap.getOrCreateFixedNumber(member.position)
            return createMinMutableBitmap(memberId)
        }
    }

    /**
     * Only the first dimension's main file is checked, and an empty cube counts as having no
     * index.
     */
    fun exist(cube: Cube): Boolean {
        if (cube.dimensions.count == 0) {
            return false
        }
        val firstDim = cube.dimensions[0]
        return exist(firstDim)
    }

    fun exist(dimension: Dimension): Boolean {
        val path = getPath(dimension.name, MainPrefix, minV3Extension)
        return bufferProvider.exist(path)
    }

    /**
     * Returns null instead of creating files when the index is absent.
     */
    fun tryGet(cube: Cube): IMutableList<IDimensionKeys>? {
        return if (exist(cube)) create(cube) else null
    }

    fun create(cube: Cube): IMutableList<IDimensionKeys> {
        // A negative row count throws IllegalArgumentException, for example "RowCount = -1".
        val count = ctx.rowCount.also { require(it >= 0) { "RowCount = $it" } }
        val metadata = SharedMinMetadata(cube)
        return MinDimensionKeysList(cube, count) { dimension, member ->
            metadata.createMinMutableBitmap(dimension, member)
        }
    }

    /**
     * The ids are used directly as fixed numbers with no map lookup. All returned bitmaps share
     * one metadata instance and therefore one set of opened files.
     */
    fun createMinMutableBitmap(dimensionName: String, memberIds: IntArray): Array<MinMutableBitmap> {
        val metadata = SharedMinDimensionMetadataBase(bufferProvider, dimensionName)
        return Array(memberIds.size) { i -> metadata.createMinMutableBitmap(memberIds[i]) }
    }

    /**
     * tempBuild(0) gives a Dimension to resolve the member's position without a built cube. Each
     * call opens a fresh SharedMinDimensionMetadata rather than using the cache.
     */
    private fun createMinMutableBitmap(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder): MinMutableBitmap {
        val cubeResourcePool: CubeResourcePool = ctx.cubeResourcePool!!
        val dim = dimBuilder.tempBuild(0)
        val member = dim.members[memberBuilder.name]
        val fixedNumberMap = cubeResourcePool.getMutableFixedNumberMap(dim)
        val memberId = fixedNumberMap.getOrCreateFixedNumber(member.position)
        (fixedNumberMap as? IDataContainer)?.force()
        return SharedMinDimensionMetadata(bufferProvider, fixedNumberMap, dim.name).createMinMutableBitmap(memberId)
    }

    fun bind(event: MetadataEvent) {
        // Events other than these three are ignored.
        when (event) {
            is CreateDimensionEvent -> {
                val rowCount = event.rowCount
                event.core {
                    // Every member of the new dimension passes through onMemberCreate, and only
                    // the one whose name equals the default member builder's name gets bits.
                    onDimensionCreate(event.dimBuilder, event.defaultMemberBuilder?.name ?: "", rowCount)
                }
            }
            is CreateMemberEvent -> {
                // Each created member is handled with the event's single row count and isDefault
                // flag.
                event.core {
                    event.memberBuilders.forEach { memberBuilder ->
                        onMemberCreate(event.dimBuilder, memberBuilder, event.rowCount, event.isDefault)
                    }
                }
            }
            is DropMemberEvent -> {
                event.core {
                    val dimension = event.dimension
                    event.dropMembers.forEach { onMemberDrop(dimension, it) }
                }
            }
        }
    }

    fun onDimensionCreate(dimBuilder: DimensionBuilder, defaultMemberBuilderName: String, rowCount: Long) {
        dimBuilder.members.forEach { onMemberCreate(dimBuilder, it, rowCount, it.name == defaultMemberBuilderName) }
    }

    // Existing rows are all assigned to the default member: set one bit per row in its bitmap.
    fun onMemberCreate(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, rowCount: Long, isDefault: Boolean) {
        // Non-default members and empty fact sets write nothing, because existing rows belong only
        // to the default member.
        if (rowCount <= 0 || !isDefault) return
        createMinMutableBitmap(dimBuilder, memberBuilder).use { bitmap ->
            val longCount = (rowCount / 64).toInt()
            val bitRemCount = (rowCount % 64).toInt()
            for (i in 0 until longCount) {
                bitmap.update(i, -1L)
            }
            // When rowCount is an exact multiple of 64, no partial word is written.
            if (bitRemCount > 0) {
                var lastValue = 0L
                for (i in 0 until bitRemCount) {
                    lastValue = lastValue.setTrue(i)
                }
                bitmap.update(longCount, lastValue)
            }
            // Flushes the written words; `use` then closes the bitmap even if an update throws.
            bitmap.force()
        }
    }

    fun onMemberDrop(dimension: Dimension, member: Member) {

    }

    companion object {
        const val MainPrefix = "main"
        const val LastPrefix = "last"
        const val MemberIndexesPrefix = "memberIndexes"
        const val PagesPrefix = "pages"

        val minV3Extension get() = ExtensionTypes.minV3Type

        /**
         * Paths.get joins the parts with the platform's separator.
         */
        private fun getPath(dimensionName: String, prefix: String, extension: String): String {
            return Paths.get(dimensionName, "$prefix.$extension").toString()
        }
    }

}
