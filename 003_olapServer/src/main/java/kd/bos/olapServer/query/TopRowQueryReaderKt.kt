@file:JvmName("TopRowQueryReaderKt")

package kd.bos.olapServer.query

import kd.bos.olapServer.selects.IQueryReader

internal fun IQueryReader.top(top: Long, isParallel: Boolean): IQueryReader {
    return try {
        // Zero means no limit and returns this reader unchanged; a negative limit or a parallel
        // request throws.
        if (top != 0L) {
            require(!isParallel)
            TopRowQueryReader(this, top)
        } else this
    } catch (ex: Exception) {
        // Closed before rethrowing so a failed wrap does not leak the reader it was given.
        close()
        throw ex
    }
}
