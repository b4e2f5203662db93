/*
 * A leaf filter that matches every set of keys and has no children.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

class FullFilter : Filter() {
    override val hasChildren: Boolean
        get() = false

    /**
     * Reading this throws NotSupportedException, so callers must check hasChildren first.
     */
    override val children: Iterator<Filter>
        get() = throw NotSupportedException()

    override fun toString(): String {
        return "full"
    }

    override fun match(keys: IDimensionKeys): Boolean {
        return true
    }
}
