package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.lang.reflect.Field
import java.nio.ReadOnlyBufferException

import kd.bos.olapServer.tools.Res

import sun.misc.Unsafe

/**
 * Abstract buffer, [offset..(offset + capacity)] should fit into [db]
 */
abstract class AbstractByteBuffer(val db: MappedDatabase, protected val offset: Long, val capacity: Long) {
    companion object {
        /**
         * address and limit are vals, so reflection is the only way to rewrite them after
         * construction, on a remap or on close.
         */
        private val addressField: Field = AbstractByteBuffer::class.java.getDeclaredField("address")
            .apply { isAccessible = true }

        private fun setAddress(obj: AbstractByteBuffer, value: Long) {
            addressField.setLong(obj, value)
        }

        private val limitField: Field = AbstractByteBuffer::class.java.getDeclaredField("limit")
            .apply { isAccessible = true }

        private fun clearLimit(obj: AbstractByteBuffer) {
            limitField.setLong(obj, 0)
        }
    }

    init {
        // Offset and capacity must be non-negative and the range must fit in db. For example, db
        // capacity 100 with offset 60 and capacity 50 ends at 110 and throws.
        if (offset < 0 || capacity < 0 || db.capacity < offset + capacity)
            throw IndexOutOfBoundsException()
        // The buffer stays registered until close unregisters it.
        db.register(this)
    }

    /**
     * The address of [db] + [offset]
     */
    protected val address: Long = db.address + offset
    protected val unsafe: Unsafe = Bits.unsafe
    /**
     * The limit is used to pass valid capacity for unsafe data access methods, zero would trigger an exception on most of them.
     */
    protected val limit: Long = capacity
    private var isClosed: Boolean = false

    /**
     * Should be called when [db] address is changed to update it inside the buffer
     */
    internal fun updateDatabase() {
        // Only the base moves on a remap. The offset into db stays fixed.
        setAddress(this, db.address + offset)
    }

    protected fun checkIndex(i: Long, nb: Long): Long {
        // Comparing nb with limit - i avoids overflowing i + nb. After close the limit is 0, so
        // any nonzero size fails, and isClosed picks the message.
        if (i < 0 || nb > limit - i) {
            if (isClosed)
                throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_3)
            throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, i, nb, limit, capacity)
        }

        return i
    }
    protected fun ix(i: Long): Long {
        return address + i
    }

    private fun checkBounds(off: Long, len: Long, size: Long) {
        // The OR is negative if any operand is. This catches negative values, overflow of off +
        // len, and an end past size. For example, off 4, len 8 and size 10 gives 10 - 12 = -2,
        // which throws.
        if (off or len or off + len or (size - (off + len)) < 0)
            throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, off, len, size, size)
    }

    /**
     * Copies bytes from the buffer at the given position into the given
     * array. An invocation of this method of the form
     * `src.getByteArray(position, a)` behaves in exactly the same way as the invocation
     *
     *
     * <pre>
     * src.getByteArray(position, a, 0, a.length) </pre>
     *
     * @param   position The buffer position
     * @param   value
     * The array into which bytes are to be written
     *
     * @throws  IndexOutOfBoundsException
     * If there are fewer than `value.length` bytes
     * in this buffer from the given position
     */
    fun getByteArray(position: Long, value: ByteArray) {
        return getByteArray(position, value, 0, value.size)
    }

    /**
     * Copies bytes from the buffer, starting at the given position, into
     * the given array, starting at the given offset.
     *
     *
     * An invocation of this method of the form `src.getByteArray(position, a, off, len)`
     * has exactly the same effect as:
     *
     *
     *
     * <pre>
     * for (int i = off; i &lt; off + len; i++)
     * value[i] = src.getByte(position + i - off);
    </pre> *
     *
     *
     * except that it first checks that there are sufficient bytes in
     * this buffer and it is potentially much more efficient.
     *
     * @param   position The buffer position
     * @param   value
     * The array into which bytes are to be written
     *
     * @param   offset
     * The offset within the array of the first byte to be
     * written; must be non-negative and no larger than
     * `value.length`
     *
     * @param   length
     * The number of bytes to be written to the given
     * array; must be non-negative and no larger than
     * `value.length - offset`
     *
     * @throws  IndexOutOfBoundsException
     * If the value is out of bounds, or the preconditions on the `offset` and `length` parameters
     * do not hold
     */
    fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        // The position is checked before the zero-length return, so an out-of-range position
        // throws even for an empty copy. The array bounds are only checked for a non-empty copy.
        checkIndex(position, length.toLong())
        if (length == 0)
            return
        checkBounds(offset.toLong(), length.toLong(), value.size.toLong())

        // Copies of more than 6 bytes go through copyMemory in chunks of at most 1 shl 20 =
        // 1048576 bytes. For example, 2.5 MiB goes as 1 MiB, 1 MiB and 0.5 MiB. Shorter copies go
        // byte by byte.
        if (length > 6) {
            var inAddr = position
            var outAddr = Bits.BYTE_ARRAY_OFFSET.toLong() + offset
            var remaining: Long = length.toLong()

            while (remaining > 0) {
                val copySize = if (remaining > (1 shl 20)) (1 shl 20).toLong() else remaining
                // A null base object makes ix(inAddr) an absolute address. The array side is
                // addressed from BYTE_ARRAY_OFFSET.
                unsafe.copyMemory(null, ix(inAddr), value, outAddr, copySize)
                inAddr += copySize
                outAddr += copySize
                remaining -= copySize
            }
        } else {
            var realPosition = address + position
            for (i in offset until length + offset)
                value[i] = unsafe.getByte(realPosition++)
        }
    }

    /**
     * Writes the entire content of the array into this buffer. An invocation of this method of the form
     * `dst.putByteArray(position, a)` behaves in exactly the same way as the invocation
     *
     * <pre>
     * dst.putByteArray(position, a, 0, a.length) </pre>
     *
     * @param position The buffer position
     * @param value
     * The source array
     */
    open fun putByteArray(position: Long, value: ByteArray) {
        putByteArray(position, value, 0, value.size)
    }

    /**
     * Writes part of the array into this buffer, starting at the given position.
     *
     *
     * An invocation of this method of the form `dst.putByteArray(position, a, off, len)`
     * has exactly the same effect as:
     *
     *
     *
     * <pre>
     * for (int i = off; i &lt; off + len; i++)
     * dst.putByte(position + i - off, value[i]);
    </pre> *
     *
     *
     * except that it first checks that there is sufficient space in this
     * buffer and it is potentially much more efficient.
     *
     * @param position The buffer position
     * @param   value
     * The array from which bytes are to be read
     *
     * @param   offset
     * The offset within the array of the first byte to be read; must be non-negative and no larger than value.length
     *
     * @param   length
     * The number of bytes to be read from the given array; must be non-negative and no larger than value.length - offset
     *
     * @throws  IndexOutOfBoundsException
     * If the preconditions on the `offset` and `length` parameters do not hold
     * or the value is out of bounds.
     */
    open fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkIndex(position, length.toLong())
        if (length == 0)
            return

        checkBounds(offset.toLong(), length.toLong(), value.size.toLong())

        if (length > 6) {
            var inAddr = Bits.BYTE_ARRAY_OFFSET.toLong() + offset
            var outAddr = position
            var remaining: Long = length.toLong()

            while (remaining > 0) {
                val copySize = if (remaining > (1 shl 20)) (1 shl 20).toLong() else remaining
                // A null base object makes the destination an absolute address in db. The source
                // is addressed within the array.
                unsafe.copyMemory(value, inAddr, null, ix(outAddr), copySize)
                inAddr += copySize
                outAddr += copySize
                remaining -= copySize
            }
        } else {
            var realPosition = address + position
            for (i in offset until length + offset)
                unsafe.putByte(realPosition++, value[i])
        }
    }
    /**
     * Copies the whole given source buffer into the current buffer at the given position.
     *
     * @param   position The buffer position
     *
     * @param   value
     * The source buffer
     */
    open fun copy(position: Long, value: IByteBuffer) {
        return copy(position, value, 0, value.capacity)
    }

    /**
     * Copies bytes from the given source buffer, starting at the given
     * offset, into the current buffer at the given position.
     *
     * @param   position The buffer position
     * @param   value
     * The source buffer, must be an [AbstractByteBuffer]
     *
     * @param   offset
     * The offset within the source buffer of the first byte to be read; must be non-negative
     *
     *
     * @param   length
     * The number of bytes to be copied; must be non-negative and no larger than the source capacity - offset
     *
     * @throws  IndexOutOfBoundsException
     * If the preconditions on the `offset` and `length` parameters do not hold
     */
    open fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        // The source must expose ix, so only AbstractByteBuffer sources are accepted. Others throw
        // IllegalArgumentException.
        require(value is AbstractByteBuffer)
        checkIndex(position, length)
        if (length == 0L)
            return

        checkBounds(offset, length, value.capacity)

        unsafe.copyMemory(value.ix(offset), ix(position), length)
    }

    /**
     * Forces any changes to this buffer content to be written to the storage device containing the mapped file.
     *
     * If the file mapped into this buffer resides on a local storage device then when this method returns it can be
     * assumed that all changes made to the buffer since it was created, or was last forced, have been written to that device.
     */
    open fun force() {
        db.force()
    }

    /**
     * Closes the buffer: unregisters it from [db] and clears the limit so that further access fails
     */
    fun close() {
        // Calling close again has no effect.
        if (isClosed)
            return

        db.unRegister(this)

        // The zeroed limit makes checkIndex reject any later access of nonzero size.
        clearLimit(this)

        isClosed = true
    }

    /**
     * Fills the data with zero values
     */
    fun clearData() {
        fill(0, capacity, 0.toByte())
    }


    /**
     * Fills some portion of the buffer with zero values.
     * @param position The buffer position
     * @param size The size of the data to fill
     */
    fun clearData(position: Long, size: Long) {
        fill(position, size, 0.toByte())
    }

    /**
     * Fills some portion of the buffer with a given value.
     * @param position The buffer position
     * @param size The size of the data to fill
     * @param value The filling value
     */
    fun fill(position: Long, size: Long, value: Byte) {
        // Filling throws ReadOnlyBufferException when db is read-only, before any bounds check.
        if (db.isReadOnly)
            throw ReadOnlyBufferException()

        checkIndex(position, size)

        unsafe.setMemory(address + position, size, value)
    }

    override fun toString(): String {
        return "offset: " + offset + ", capacity: " + capacity
    }
}
