package kd.bos.olapServer.collections

import java.io.Closeable

/**
 * A container backed by storage: force writes pending changes through, close releases it.
 */
interface IDataContainer : Closeable {
    fun force()
}
