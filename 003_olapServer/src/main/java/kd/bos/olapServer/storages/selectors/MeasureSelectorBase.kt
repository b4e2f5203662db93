/*
 * Contract that each measure storage format implements. It returns read-only or settable value
 * lists for a measure and names the file extension its data uses.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Measure

abstract class MeasureSelectorBase(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : SelectorBase(bufferProvider, ctx) {
    abstract fun getOrCreateImmutableMeasure(measure: Measure): IImmutableList<Any?>

    abstract fun getOrCreateMutableMeasure(measure: Measure): IMutableCanSetList<Any?>
    abstract val fileExtension: String
}
