/*
 * Reusable row key that holds one member index per cube dimension. Each fill() copies every select
 * field's current value into it, so the key tracks the fields' position after each advance.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IDimensionSelectField

internal class ResultRowKey(cube: Cube, private val fields: Array<IDimensionSelectField>) :
        DimensionKeysBase(cube) {


    override fun get(dimensionIndex: Int): Int {
        return keys[dimensionIndex]
    }

    override val count: Int get() = keys.size

    fun fill() {

        for (i in keys.indices) {
            keys[i] = fields[i].current
        }
    }

    private val keys = IntArray(cube.dimensions.count) { -1 }

    init {
        // Select field i must have the same name as cube dimension i.
        require(keys.indices.all { fields[it].name == cube.dimensions[it].name })
    }
}
