/*
 * Copies the current member of each dimension select field into an int key array, after checking
 * at construction that the fields follow the cube's dimension order.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IDimensionSelectField

class RowKeyReader(val cube: Cube, private val fields:Array<IDimensionSelectField>) {
    init {
        val length = fields.size
        for (i in 0..length - 1) require(fields[i].name == cube.dimensions[i].name)
    }

    fun fill(keys: IntArray) {
        // The target array must match the field count exactly.
        require(keys.size == this.fields.size)
        val length = keys.size
        var i = 0

        var iField : IDimensionSelectField
        while (i < length) {
            iField = this.fields[i]
            keys[i] = iField.current
            ++i
        }

    }
}
