package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Abstract buffer, [offset..(offset + capacity)] should fit into [db]
 * Support Little-endian
 */
abstract class AbstractByteBufferL(db: MappedDatabase, offset: Long, capacity: Long)
    : AbstractByteBuffer(db, offset, capacity) {

    /**
     * Reads the byte at the given position.
     */
    fun getByte(position: Long): Byte {
        // Every getter checks bounds against the limit before touching memory.
        return unsafe.getByte(ix(checkIndex(position, 1)))
    }

    /**
     * Reads the character at the given position.
     */
    fun getChar(position: Long): Char {
        // Values come back in native order without reversal, so they read as little-endian only on
        // a little-endian host.
        return unsafe.getChar(ix(checkIndex(position, 2)))
    }

    /**
     * Reads the short at the given position.
     */
    fun getShort(position: Long): Short {
        return unsafe.getShort(ix(checkIndex(position, 2)))
    }

    /**
     * Reads the int at the given position.
     */
    fun getInt(position: Long): Int {
            return unsafe.getInt(ix(checkIndex(position, 4)))
    }

    /**
     * Reads the long at the given position.
     */
    fun getLong(position: Long): Long {
        return unsafe.getLong(ix(checkIndex(position, 8)))
    }
}
