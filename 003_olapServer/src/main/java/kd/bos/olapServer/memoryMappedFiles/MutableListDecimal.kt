/*
 * Stores Decimal6f values as their unscaled longs, 8 bytes each, so 1.5 is written as 1500000.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable

import org.decimal4j.immutable.Decimal6f

class MutableListDecimal(metadata: ListMetadata) : AbstractMutableList<Decimal6f>(metadata), ICloneable<MutableListDecimal> {

    override val entryBytes: Long get() {
        return DecimalBytes
    }

    protected override fun ReadValue(pos: Long): Decimal6f {
        return Decimal6f.valueOfUnscaled(buffer.getLong(pos))
    }

    protected override fun UpdateValue(pos: Long, value: Decimal6f) {
        buffer.putLong(pos, value.unscaledValue())
    }

    protected override fun AddValue(pos: Long, value: Decimal6f) {
        // Zero is not written; only nonzero values reach the buffer.
        if (value != Decimal6f.ZERO) buffer.putLong(pos, value.unscaledValue())
    }

    public override fun clone(): MutableListDecimal {
        // Always a new instance over the same metadata.
        return MutableListDecimal(metadata)
    }

    companion object {
        const val DecimalBytes = 8L
    }
}
