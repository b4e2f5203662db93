/*
 * Read-only window over a MappedDatabase, starting at offset and spanning capacity bytes. Reads
 * come from AbstractByteBufferB, while every put, copy and force throws ReadOnlyBufferException.
 * Slicing yields another read-only view of the same database.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ReadOnlyBufferException

class ImmutableMappedByteBufferB (db: MappedDatabase, offset: Long, capacity: Long): AbstractByteBufferB(db, offset, capacity), IByteBuffer {
    init {
        // A writable database is rejected with IllegalArgumentException.
        require(db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
        throw ReadOnlyBufferException()
    }

    override fun putChar(position: Long, value: Char) {
        throw ReadOnlyBufferException()
    }

    override fun putShort(position: Long, value: Short) {
        throw ReadOnlyBufferException()
    }

    override fun putInt(position: Long, value: Int) {
        throw ReadOnlyBufferException()
    }

    override fun putLong(position: Long, value: Long) {
        throw ReadOnlyBufferException()
    }

    override fun putByteArray(position: Long, value: ByteArray) {
        throw ReadOnlyBufferException()
    }

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        throw ReadOnlyBufferException()
    }

    override fun copy(position: Long, value: IByteBuffer) {
        throw ReadOnlyBufferException()
    }

    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        throw ReadOnlyBufferException()
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        // The base class's checkIndex validates the range before the window narrows.
        checkIndex(position, size)
        // Offsets add up: slicing at 16 a view that starts at 100 gives a view starting at 116.
        return ImmutableMappedByteBufferB(db, offset + position, size)
    }

    override fun force( ) {
        // Flushing is refused like writes rather than silently ignored.
        throw ReadOnlyBufferException()
    }
}
