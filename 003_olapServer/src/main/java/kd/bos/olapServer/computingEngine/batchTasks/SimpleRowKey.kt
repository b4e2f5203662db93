/*
 * Row key held as an int array, by default one slot per cube dimension, hashed through the cube
 * and equal to any IDimensionKeys with the same elements.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class SimpleRowKey(private val cube: Cube,private val _array:IntArray = IntArray(cube.dimensions.count)) : DimensionKeysBase(cube) {


    override fun get(dimensionIndex: Int) =_array[dimensionIndex]


    override val count: Int get() = _array.size

    /**
     * Returns the backing array itself, so writing to it changes this key and its hash; clone
     * gives an independent copy.
     */
    val array:IntArray get() = _array


    override fun hashCode() = cube.getKeyHashcode(_array)


    override fun equals(other: Any?) = other is IDimensionKeys
                                            && other.count == _array.size
                                            && ((0 until _array.size).none { other[it] != _array[it] })

    fun clone() = SimpleRowKey(cube,_array.clone())

}
