package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Abstract buffer, [offset..(offset + capacity)] should fit into [db]
 * Support Big-endian
 */
abstract class AbstractByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) :
        AbstractByteBuffer(db, offset, capacity) {

    /**
     * Reads the byte at the given position.
     */
    fun getByte(position: Long): Byte {
        // A single byte needs no reversal.
        return unsafe.getByte(ix(checkIndex(position, 1)))
    }

    /**
     * Reads the character at the given position.
     */
    fun getChar(position: Long): Char {
        val result = unsafe.getChar(ix(checkIndex(position, 2)))
        // Unsafe reads in native order, and these getters always reverse the bytes. The results
        // are big-endian only on a little-endian host.
        return java.lang.Character.reverseBytes(result)
    }

    /**
     * Reads the short at the given position.
     */
    fun getShort(position: Long): Short {
        val result = unsafe.getShort(ix(checkIndex(position, 2)))
        return Bits.reverseBytes(result)
    }

    /**
     * Reads the int at the given position.
     */
    fun getInt(position: Long): Int {
        val result = unsafe.getInt(ix(checkIndex(position, 4)))
        return Integer.reverseBytes(result)
    }

    /**
     * Reads the long at the given position.
     */
    fun getLong(position: Long): Long {
        val result = unsafe.getLong(ix(checkIndex(position, 8)))
        return Bits.reverseBytes(result)
    }
}
