/*
 * Adapts a Long-encoding IntArray converter to dimension keys. Keys must be SimpleRowKey to
 * encode, decoded arrays are wrapped in a SimpleRowKey for the given cube, and getMax reports the
 * inner converter's maximum.
 */
package kd.bos.olapServer.storages.converters

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class DimensionKeysLongConverter(val cube:Cube,private val realConverter:ILongConverter<IntArray>):IConverter<Long, IDimensionKeys>,ILongConverter<IDimensionKeys> {

    override fun getMax(): Long {
        return this.realConverter.getMax();
    }

    override fun toX(y: IDimensionKeys): Long {
        // A non-SimpleRowKey key throws a cast failure.
        return this.realConverter.toX((y as SimpleRowKey).array)
    }

    override fun toY(x: Long): IDimensionKeys {
        return SimpleRowKey(cube,this.realConverter.toY(x))
    }
}
