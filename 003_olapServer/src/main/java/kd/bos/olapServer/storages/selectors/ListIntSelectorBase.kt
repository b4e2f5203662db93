/*
 * Base class for the format-specific int-list selectors of a dimension. Subclasses supply a file
 * extension and the immutable and mutable list factories. The helpers build a file path and wrap a
 * raw list so it is read through a dimension's fixed number map.
 */
package kd.bos.olapServer.storages.selectors

import java.nio.file.Paths

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.ImmutablePosition2NumberList
import kd.bos.olapServer.storages.Position2NumberList

abstract class ListIntSelectorBase(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : SelectorBase(bufferProvider, ctx) {
    /**
     * The file goes inside a folder named after the dimension, e.g. dimension "Year" with
     * extension "ext" gives Year/Year.ext with the platform separator.
     */
    protected fun getPath(dimension: Dimension, fileExtension: String): String =
        Paths.get(dimension.name, "${dimension.name}.${fileExtension}").toString()

    abstract val fileExtension: String

    // region immutable
    public abstract fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt
    // endregion

    // region mutable
    public abstract fun getOrCreateMutableListInt(dimension: Dimension): IMutableListInt
    // endregion

    // region mapped
    protected fun map(dimension: Dimension, source: IMutableListInt): IMutableListInt {
        // Needs ctx.cubeResourcePool to be set; if it is null, !! throws a NullPointerException
        // before anything is wrapped.
        val map = ctx.cubeResourcePool!!.getMutableFixedNumberMap(dimension)
        return Position2NumberList(source, map)
    }

    protected fun mapReadonly(dimension: Dimension, source: IImmutableListInt): IImmutableListInt {
        // Unlike map, this does not use the resource pool: a fresh FixedNumberMapSelector sharing
        // this provider and context builds a read-only map.
        val map = FixedNumberMapSelector(bufferProvider, ctx).createImmutableFixedNumberMap(dimension)
        return ImmutablePosition2NumberList(source, map)
    }
    // endregion
}
