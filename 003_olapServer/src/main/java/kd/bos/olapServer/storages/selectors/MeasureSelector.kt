/*
 * Returns the stored value list for a measure and picks the storage class from the measure's data
 * format. Object-format measures go to DynamicDataSelector and Decimal-format measures go to
 * DecimalSelector. Any other format throws a not-supported exception. Writable lists first get a
 * folder named after the measure from the buffer provider.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.builds.FileFormatChecker
import kd.bos.olapServer.tools.Res

internal class MeasureSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
    SelectorBase(bufferProvider, ctx) {
    /**
     * Both selectors come from create in their getters, so only the selector for the format
     * actually requested is asked for.
     */
    private val decimalSelector
        get() = create(::DecimalSelector)
    private val dynamicDataSelector get() = create(::DynamicDataSelector)

    // region immutable
    public fun getOrCreateImmutableMeasure(measure: Measure): IImmutableList<Any?> {
        return when (measure.dataFormat) {
            FileFormatChecker.MeasureFormat_Object -> dynamicDataSelector.getOrCreateImmutableMeasure(measure)
            FileFormatChecker.MeasureFormat_Decimal -> decimalSelector.getOrCreateImmutableMeasure(measure)
            else -> throw Res.getNotSupportedException(Res.CommonException_8, measure.dataFormat)
        }
    }
    // endregion

    // region mutable
    public fun getOrCreateMutableMeasure(measure: Measure): IMutableCanSetList<Any?> {
        // The folder exists before dispatch, so it is created even when the format then turns out
        // to be unsupported.
        bufferProvider.createFolder(measure.name)
        return when (measure.dataFormat) {
            FileFormatChecker.MeasureFormat_Object -> dynamicDataSelector.getOrCreateMutableMeasure(measure)
            FileFormatChecker.MeasureFormat_Decimal -> decimalSelector.getOrCreateMutableMeasure(measure)
            else -> throw Res.getNotSupportedException(Res.CommonException_8, measure.dataFormat)
        }
    }
    // endregion
}
