/*
 * Dimension-key filter that rejects every key it is given.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

internal object AlwaysFalseDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return false
    }
}
