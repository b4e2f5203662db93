/*
 * Writable big-endian view over a range of a MappedDatabase. Each put checks that the value's
 * width fits at the position, turns the position into a raw address with ix, and byte-reverses
 * multi-byte values before the store.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

class MutableMappedByteBufferB (db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferB(db, offset, capacity), IByteBuffer  {
    init {
        require(!db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
        unsafe.putByte(ix(checkIndex(position, 1)), value)
    }

    override fun putChar(position: Long, value: Char) {
        unsafe.putChar(ix(checkIndex(position, 2)), java.lang.Character.reverseBytes(value))
    }

    override fun putShort(position: Long, value: Short) {
        unsafe.putShort(ix(checkIndex(position, 2)), Bits.reverseBytes(value))
    }

    override fun putInt(position: Long, value: Int) {
        unsafe.putInt(ix(checkIndex(position, 4)), Integer.reverseBytes(value))
    }

    override fun putLong(position: Long, value: Long) {
        unsafe.putLong(ix(checkIndex(position, 8)), Bits.reverseBytes(value))
    }

    /**
     * The slice shares this database; its offset is this view's offset plus position.
     */
    override fun slice(position: Long, size: Long): IByteBuffer {
        checkIndex(position, size)
        return MutableMappedByteBufferB(db, offset + position, size)
    }
}
