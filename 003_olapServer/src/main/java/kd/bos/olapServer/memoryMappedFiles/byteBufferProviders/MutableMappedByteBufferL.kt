/*
 * Writable little-endian view over a range of a MappedDatabase. Each put checks that the value's
 * width fits at the position, turns it into a raw address with ix, and stores the value as given,
 * with no byte reversal.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

class MutableMappedByteBufferL (db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferL(db, offset, capacity), IByteBuffer {
    init {
        require(!db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
        unsafe.putByte(ix(checkIndex(position, 1)), value)
    }

    override fun putChar(position: Long, value: Char) {
        unsafe.putChar(ix(checkIndex(position, 2)), value)
    }

    override fun putShort(position: Long, value: Short) {
        unsafe.putShort(ix(checkIndex(position, 2)), value)
    }

    override fun putInt(position: Long, value: Int) {
        unsafe.putInt(ix(checkIndex(position, 4)), value)
    }

    override fun putLong(position: Long, value: Long) {
        unsafe.putLong(ix(checkIndex(position, 8)), value)
    }

    /**
     * The slice shares this database, starting at this view's offset plus position.
     */
    override fun slice(position: Long, size: Long): IByteBuffer {
        checkIndex(position, size)
        return MutableMappedByteBufferL(db, offset + position, size)
    }
}
