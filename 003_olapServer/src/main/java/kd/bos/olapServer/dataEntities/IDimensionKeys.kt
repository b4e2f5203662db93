package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.tools.Res

/**
 * One member position per dimension, indexed by the dimension's position in the cube.
 */
interface IDimensionKeys {
    val count: Int

    operator fun get(dimensionIndex: Int): Int
}

/**
 * Rejects any negative member position, such as the -1 that InputRow uses for an unset dimension.
 */
fun IDimensionKeys.verify() {
    for (i in 0 until count) {
        if (this[i] < 0) throw Res.getRuntimeException(Res.InputRowListException_1, i)
    }
}
