/*
 * Mutable holder pairing a destination key with its main-cube index and computing unit; all three
 * can be reassigned.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys

class KeyUnitPair(
        var targetKey : IDimensionKeys,
        var targetKeyIndexAtMainCube : Long,
        var unit : IComputingUnit
)
