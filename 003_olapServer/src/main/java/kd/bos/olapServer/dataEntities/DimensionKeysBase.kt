/*
 * Gives any cube-bound key set value semantics: equality compares member positions one by one
 * against any IDimensionKeys of the same count, hashing XORs the hash codes of the members those
 * positions select in the cube's dimensions, and toString renders dimension=member pairs.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.DimensionCollection

abstract class DimensionKeysBase internal constructor(cube: Cube) : IDimensionKeys {
    private val dims: DimensionCollection = cube.dimensions
    override val count: Int
        get() = dims.count

    /**
     * Routes to the typed overload only for IDimensionKeys, so any other type compares unequal.
     */
    override fun equals(other: Any?): Boolean {
        return other is IDimensionKeys && equals(other)
    }

    open fun equals(other: IDimensionKeys): Boolean {
        if (other.count == count) {
            for (i in 0 until count) {
                if (other[i] != this[i]) {
                    return false
                }
            }

            return true
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        // Needs at least one dimension, and every key must be a valid member position, or the member
        // lookup throws.
        var r = dims[0].members[this[0]].hashCode()

        for (i in 1 until count) {
            val v = dims[i].members[this[i]].hashCode()
            if (0 != v)
                r = r xor v
        }

        return r
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (i in 0 until count) {
            val dim = dims[i]
            val p = this[i]
            val mems = dim.members
            var mem = "<Error>"
            // Out-of-range positions, such as -1, print as <Error> instead of throwing.
            if (0 <= p && mems.count > p)
                mem = mems[p].name

            sb.append("${if (dim.position > 0) ", " else ""}${dim.name}=$mem")
        }
        return sb.toString()
    }
}
