/*
 * Adapts an IntArray-to-BigInteger converter to DimensionKeysWithoutCube. It unwraps data to
 * encode and wraps decoded arrays. Keys of any other type fail the cast.
 */
package kd.bos.olapServer.storages.converters

import java.math.BigInteger

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.dataEntities.IDimensionKeys

class DimensionKeysWithoutCubeBigIntConverter(private val realConverter:IConverter<BigInteger,IntArray>):IConverter<BigInteger, IDimensionKeys>{

    override fun toX(y: IDimensionKeys): BigInteger {
        return this.realConverter.toX((y as DimensionKeysWithoutCube).data)
    }

    override fun toY(x: BigInteger): IDimensionKeys {
        return DimensionKeysWithoutCube(this.realConverter.toY(x))
    }

}
