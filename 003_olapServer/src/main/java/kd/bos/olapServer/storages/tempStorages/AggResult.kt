/*
 * Holds one aggregation result: a measure value, its dimension key, and its row index in the main
 * cube, which defaults to -2.
 */
package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.storages.EmptyDimensionKeys

class AggResult (
        var measureValue: Any? = undefined,
        var key: IDimensionKeys = EmptyDimensionKeys,
        var targetKeyIndexAtMainCube: Long = -2) {
}
