/*
 * Matches a key only when both filters match; y runs only when x matched.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class AndDimensionKeysFilter2(val x: IDimensionKeysFilter, val y: IDimensionKeysFilter) :
    IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return this.x.match(key) && this.y.match(key);
    }
}
