/*
 * Stores BigInteger entries in fixed-size rows: 4-byte hash code, 4-byte next index, then
 * maxByteSize bytes of two's-complement value. Writes right-align the value and sign-extend it to
 * full width, and reads rebuild it from those bytes. Rows can only be added, not updated.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer.common.NotSupportedException

internal class MutableListBigIntegerEntry(metadata: ListMetadata, maxByteSize: Int) : AbstractMutableListEntryInRow<BigInteger, BigIntegerEntry>(metadata) {
    /**
     * One scratch array reused by every read and write.
     */
    private val _valueCache: ByteArray = ByteArray(maxByteSize)

    // hashcode (4 bytes) + next (4 bytes) + value bytes
    override val entryBytes: Long = _valueCache.size + 8L

    override fun getValue(index: Int): BigInteger {
        // Value bytes start 8 bytes into the row, after hash code and next.
        buffer.getByteArray(index * entryBytes + 8, _valueCache)
        return BigInteger(_valueCache)
    }

    override fun createEntry(key: BigInteger, hashcode: Int, next: Int): BigIntegerEntry {
        return BigIntegerEntry(hashcode, next, key)
    }

    override fun readCore(pos: Long, hashcode: Int, next: Int): BigIntegerEntry {
        buffer.getByteArray(pos + 8, _valueCache)
        return BigIntegerEntry(hashcode, next, BigInteger(_valueCache))
    }

    override fun AddValue(pos: Long, value: BigIntegerEntry) {
        buffer.putInt(pos, value.hashCode)
        buffer.putInt(pos + 4, value.next)
        val byteArray = value.value.toByteArray()
        // Values whose byte form exceeds maxByteSize are rejected.
        require(_valueCache.size >= byteArray.size)
        var i = _valueCache.size - 1
        var j = byteArray.size - 1
        while (j >= 0) {
            _valueCache[i] = byteArray[j]
            i--
            j--
        }
        // Sign-extends the unused leading bytes: with maxByteSize 4, -2 becomes FF FF FF FE and
        // reads back as -2.
        if (value.value.signum() < 0) {
            _valueCache.fill(0xFF.toByte(), 0, i + 1)
        } else {
            _valueCache.fill(0, 0, i + 1)
        }
        buffer.putByteArray(pos + 8, _valueCache)
    }

    override fun UpdateValue(pos: Long, value: BigIntegerEntry) {
        throw NotSupportedException()
    }
}
