/*
 * Holds dimension member indexes as a bare IntArray with no cube. Equality and hashing go by the
 * array contents, and toString gives the array as JSON.
 */
package kd.bos.olapServer.storages.converters

import java.util.Arrays

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.JsonHelper

class DimensionKeysWithoutCube(val data:IntArray):IDimensionKeys{

    override val count: Int
        get() = this.data.size

    override fun get(dimensionIndex: Int):Int{
        return this.data[dimensionIndex];
    }

    override fun equals(other: Any?): Boolean {
        // Two instances with equal arrays are equal, so they work as map keys. Any other type,
        // including SimpleRowKey, is unequal.
        return if(other is DimensionKeysWithoutCube) this.equals(other) else false
    }

    fun equals(other: DimensionKeysWithoutCube):Boolean{
        return Arrays.equals(this.data,other.data);
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(this.data)
    }

    override fun toString(): String{
        return JsonHelper.mapper.writeValueAsString(data);
    }
}
