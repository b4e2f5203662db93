/*
 * Extends MinDimensionKeysList with main data, last data and segment-index stores. force and close
 * act on the base class's resources first, then on these three stores in a fixed order.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

internal class MinDimensionKeysListV3(cube: Cube, count: Int, getBitmap: (Dimension, Member) -> IMinMutableBitmap): MinDimensionKeysList(cube, count, getBitmap) {
    /**
     * lateinit: force or close reading any of these before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainData: MainDataMetadata
    private lateinit var lastData: LastDataMetadata
    private lateinit var indexes: MinMutableListSegmentFacade

    override fun force() {
        super.force()

        mainData.force()
        lastData.force()
        indexes.force()
    }

    override fun close() {
        super.close()
        mainData.close()
        lastData.close()
        indexes.close()
    }

    init {
        throw NotImplementedError()
    }
}
