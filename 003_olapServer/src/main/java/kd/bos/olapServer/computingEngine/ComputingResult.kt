/*
 * Holds one computed measure value, initially undefined, and its main-cube key index.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.undefined

class ComputingResult(
    var measureValue: Any? = undefined,
    var targetKeyIndexAtMainCube: Long = -2L
    //目标在主Cube中的键索引
    ) {
}
