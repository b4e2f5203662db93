package kd.bos.olapServer.selects

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.tools.Res

/**
 * Wraps this reader so it returns distinct rows. If anything fails, this reader is closed before
 * rethrowing, because the caller never gets it back.
 */
fun IQueryReader.distinct(pool: ByteBufferResourcePool, cube: Cube, query: Query): IQueryReader {
    try {
        require(this.selectFields.count >= 1)
        for (i in 0 until this.selectFields.count) {
            if (this.selectFields[i] !is IDimensionSelectField)
                throw Res.getRuntimeException(Res.distinctQueryReaderException_1)
        }

        // A single dimension column is handled without the pool, cube or query.
        return if (this.selectFields.count == 1) {
            SingleDistinctQueryReader(this)
        } else {
            DistinctQueryReader(pool, cube, query, this)
        }
    } catch (ex: Exception) {
        this.close()
        throw ex
    }
}
