/*
 * Dimension-key filter that accepts every key it is given.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

internal object AlwaysTrueDimensionKeysFilter: IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return true
    }
}
