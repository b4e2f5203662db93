/*
 * Builds a query bitmap for one member of a dimension stored in the MinV3 index format. The public
 * create turns the member into a fixed number through the cube resource pool held by the selector
 * context. createMinQueryBitmap then reads the per-dimension memberIndexes array first. A member
 * with no number, or with no indexed range, gets the shared empty bitmap before the main, last or
 * page files are opened. Otherwise the opened main and last data, the page list and the member
 * index are wired into a MinQueryBitmap.
 */
package kd.bos.olapServer.storages.selectors

import java.nio.file.Paths

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.BigPageListProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.LastDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MainDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinBitmapData
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentFacade
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableVirtualListPage
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.EmptyQueryBitmap

internal class MinV3QueryBitmapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {
    fun create(dimension: Dimension, member: Member): IQueryBitmap {
        // Needs a resource pool on the context; the !! throws NullPointerException when it is
        // null.
        val cubeResourcePool = ctx.cubeResourcePool!!
        with(cubeResourcePool) {
            // tryGetFixedNumber runs with the pool as receiver; a negative result means the member
            // has no fixed number and leads to the empty bitmap.
            val fixedNumber = tryGetFixedNumber(dimension, member)

            return when {
                fixedNumber < 0 -> EmptyQueryBitmap.default
                else -> createMinQueryBitmap(dimension, fixedNumber)
            }
        }
    }

    private fun createMinQueryBitmap(dimension: Dimension, memberId: Int): IQueryBitmap {
        ctx.use { s ->
            val dimensionName = dimension.name

            if (memberId < 0) return EmptyQueryBitmap.default


            val memberIndexesPath = getPath(dimensionName, MemberIndexesPrefix, minV3Extension)
            // Opened through the byte buffer provider with the flag true and registered with the
            // scope s; its length is the number of member slots that have an entry.
            val memberIndexesArray = s.put(MutableArrayLong(ArrayMetadata(bufferProvider.getOrCreate(memberIndexesPath, true))))
            val memberIndexesLength = memberIndexesArray.length

            // Empty when the member id is past the array, e.g. memberId 7 with length 5, or when
            // the 64-bit entry at that slot decodes to a Range whose count is zero or less.
            val isEmpty =
                    memberId < 0 ||
                            memberIndexesLength <= memberId ||
                            Range.parseFromInt64(memberIndexesArray[memberId]).count <= 0
            if (isEmpty) {
                memberIndexesArray.close()
                return EmptyQueryBitmap.default
            }

            val mainDataPath = getPath(dimensionName, MainPrefix, minV3Extension)
            val mainData = MainDataMetadata(bufferProvider.getOrCreate(mainDataPath, true))

            val lastDataPath = getPath(dimensionName, LastPrefix, minV3Extension)
            val lastData = LastDataMetadata(bufferProvider.getOrCreate(lastDataPath, true))

            // Only this data, the page list provider and the index array are put into s; the main
            // and last metadata are passed into MinBitmapData.
            val minBitmapData = s.put(MinBitmapData(mainData, lastData))
            val pageListProvider = s.put(BigPageListProvider(bufferProvider, dimensionName, true))
            val pages = MinMutableVirtualListPage(pageListProvider)
            // The segment info combines the member id, the whole index array and the virtual page
            // list; the facade over it becomes the bitmap's index source.
            val list = MinMutableListSegmentInfo(memberId, memberIndexesArray, pages)
            val indexes = MinMutableListSegmentFacade(list)
            return MinQueryBitmap(memberId, minBitmapData, indexes)
        }
    }

    companion object {
        const val MainPrefix = "main"
        const val LastPrefix = "last"
        const val MemberIndexesPrefix = "memberIndexes"
        const val PagesPrefix = "pages"

        val minV3Extension: String get() = ExtensionTypes.minV3Type

        /**
         * Joins the dimension folder and prefix.extension with the platform separator, e.g.
         * dimension aaa and prefix main give aaa/main.<extension>.
         */
        private fun getPath(dimensionName: String, prefix: String, extension: String): String {
            return Paths.get(dimensionName, "$prefix.$extension").toString()
        }
    }
}
