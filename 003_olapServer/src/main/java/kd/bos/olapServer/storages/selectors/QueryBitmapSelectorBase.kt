/*
 * Base for selectors that keep one query bitmap file per member, leaving the extension and the
 * building of the bitmap to subclasses.
 */
package kd.bos.olapServer.storages.selectors

import java.nio.file.Paths

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * 按 维度名/成员名.扩展名 结构存放的QueryBitmap
 * 如 aaa/A01.dev
 */
abstract class QueryBitmapSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {


    abstract val dataExtension: String

    /**
     * The dimension name and the file name are joined with the platform path separator.
     */
    protected fun getPath(dimension: Dimension, member: Member, extension: String): String {
        return Paths.get(dimension.name, "${member.name}.$extension").toString()
    }

    abstract fun create(dimension: Dimension, member: Member): IQueryBitmap
}
