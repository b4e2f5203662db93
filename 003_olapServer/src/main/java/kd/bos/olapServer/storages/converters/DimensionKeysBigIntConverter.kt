/*
 * Adapts an IntArray-to-BigInteger converter to dimension keys. Encoding unwraps a SimpleRowKey's
 * array, and decoding wraps the array in a new SimpleRowKey for this cube.
 */
package kd.bos.olapServer.storages.converters

import java.math.BigInteger

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class DimensionKeysBigIntConverter(val cube:Cube, private val realConverter:IConverter<BigInteger,IntArray>):IConverter<BigInteger, IDimensionKeys>{

    override fun toX(y: IDimensionKeys): BigInteger {
        // Any other IDimensionKeys type fails the cast.
        return this.realConverter.toX((y as SimpleRowKey).array)
    }

    override fun toY(x: BigInteger): IDimensionKeys {
        return SimpleRowKey(cube,this.realConverter.toY(x))
    }

}
