/*
 * Matches when either filter matches; y is consulted only when x rejects the key.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class OrDimensionKeysFilter2(val x: IDimensionKeysFilter, val y: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return x.match(key) || y.match(key)
    }
}
