/*
 * Placeholder dimension key whose two members both throw NotSupportedException whenever they are
 * read.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

object EmptyDimensionKeys: IDimensionKeys {
    override fun get(dimensionIndex: Int): Int
            = throw NotSupportedException()

    override val count: Int
        get() = throw NotSupportedException()

}
