/*
 * Defines the contract for format-specific dimension index selectors: a data file extension, hooks
 * for member creation and drop, and the cube-level list factory. It also builds the per-member
 * relative file path that subclasses use.
 */
package kd.bos.olapServer.storages.selectors

import java.nio.file.Paths

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

abstract class DimensionIndexSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
    SelectorBase(bufferProvider, ctx) {

    abstract val dataExtension: String

    abstract fun onMemberCreate(
        dimBuilder: DimensionBuilder,
        memberBuilder: MemberBuilder,
        rowCount: Long,
        isDefaultMember: Boolean
    )

    abstract fun onMemberDrop(dimension: Dimension, member: Member)

    abstract fun create(cube: Cube): IMutableList<IDimensionKeys>

    /**
     * Puts the dimension name first as a directory and the member file inside it; for dimension
     * Year, member 2020 and extension idx the result is Year/2020.idx, with the platform's path
     * separator.
     */
    protected fun getPath(dimension: Dimension, member: Member, extension: String): String {
        return Paths.get(
            dimension.name,
            "${member.name}.$extension"
        ).toString()
    }
}
