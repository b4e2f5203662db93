/*
 * Abstract base for selectors that keep one boolean list per dimension member, each in its own
 * file under the dimension's folder. Subclasses supply the data extension and decide how such a
 * list is created and dropped.
 */
package kd.bos.olapServer.storages.selectors

import java.nio.file.Paths

import kd.bos.olapServer.collections.IMutableListBoolean
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

abstract class BooleanListSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {
    abstract val dataExtension: String

    /**
     * Builds a relative path of the form dimension/member.extension using the platform separator,
     * for example dimension Org, member A and extension bin give Org/A.bin.
     */
    protected fun getPath(dimension: Dimension, member: Member, extension: String): String {
        return Paths.get(dimension.name, "${member.name}.${extension}").toString()
    }

    abstract fun create(dim: Dimension, member: Member): IMutableListBoolean

    abstract fun drop(dimension: Dimension, member: Member)
}
