/*
 * Adapts a Long-encoding IntArray converter to DimensionKeysWithoutCube and passes getMax through
 * unchanged. Encoding reads data from the key, and decoding wraps the result.
 */
package kd.bos.olapServer.storages.converters

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.dataEntities.IDimensionKeys

class DimensionKeysWithoutCubeLongConverter(private val realConverter:ILongConverter<IntArray>):IConverter<Long, IDimensionKeys>,ILongConverter<IDimensionKeys> {

    override fun getMax(): Long {
        return this.realConverter.getMax()
    }

    override fun toX(y: IDimensionKeys): Long {
        // Any other IDimensionKeys type fails the cast.
        return this.realConverter.toX((y as DimensionKeysWithoutCube).data)
    }

    override fun toY(x: Long): IDimensionKeys {
        return DimensionKeysWithoutCube(this.realConverter.toY(x))
    }
}
