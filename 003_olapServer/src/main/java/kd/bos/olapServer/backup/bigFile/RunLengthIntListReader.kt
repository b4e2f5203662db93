/*
 * Decodes a stream of non-negative ints stored as run-length blocks. read() returns one value per
 * call and returns -1 once the stream ends. loadByteArray pulls bytes through a 1 KB buffer.
 * readCore parses each block header and its first value, and read() serves the rest of the block
 * from count, value and isDisperse. A header with bit 128 set starts a run of one repeated value;
 * otherwise the header gives how many separately encoded values follow.
 */
package kd.bos.olapServer.backup.bigFile

import java.io.Closeable
import java.io.InputStream

import kd.bos.olapServer.common.toIntNoNegative

class RunLengthIntListReader (
    val stream:InputStream
        ):Closeable{
    private var count:Long = 0
    private var value = -1
    private var isDisperse = false
    private val byteArray = ByteArray(1024)
    /**
     * loadCount and byteArrayIndex both start at the buffer size, so the first loadByteArray call
     * reads from the stream.
     */
    private var loadCount : Int = byteArray.size
    private var byteArrayIndex = byteArray.size

    // Returns the index of the next unread byte in byteArray, or -1 at end of stream
    private fun loadByteArray():Int{
        if(byteArrayIndex >= loadCount){
            loadCount = stream.read(byteArray)
            if(loadCount==-1)
                return -1
            byteArrayIndex = 0
        }
        return byteArrayIndex++
    }

    /**
     * Decodes base-128 little-endian: each byte adds its low 7 bits, and bit 128 means another
     * byte follows. At most 5 bytes are accepted.
     */
    private fun read7BitInt():Int{
        var b:Int
        var value = 0
        var i = 0
        do{
            require(i < 5*7)
            b = byteArray[loadByteArray()].toIntNoNegative()
            value = value or (b and 127 shl i)
            i += 7
        }while (b and 128 != 0)
        return value
    }

    fun read():Int{
        // A value of -1 means no block has been read yet.
        if(value==-1)
            return readCore()
        if(isDisperse){
            if(count>0){
                --count
                return read7BitInt()
            }
            return readCore()
        }
        if(count>0){
            --count
            return value
        }
        return readCore()
    }

    private fun readCore():Int{
        val start = loadByteArray()
        if (start==-1)
            return -1
        var b = byteArray[start].toInt()
        if(b and 128 == 128){
            isDisperse = false
            // The run length comes from the low 6 bits, and bit 64 means more 7-bit groups follow,
            // shifted in from bit 6. For example, bytes C8 03 give 8 | 3 shl 6 = 200.
            count = (b and 63).toLong()
            if(b and 64 == 64){
                b = this.byteArray[this.loadByteArray()].toInt()
                var i = 6
                while (b and 128 == 128){
                    this.count = count or ((b and 127).toLong() shl i)
                    i += 7
                    b = this.byteArray[this.loadByteArray()].toInt()
                }
                count = count or ((b and 127).toLong() shl i)
            }
            // The value returned now counts as the first of the run.
            --count
            this.value = read7BitInt()
            return value
        }
        isDisperse = true
        // The header byte is the block's value count, and one value is consumed here; for example,
        // 01 07 yields only 7.
        count = (b-1).toLong()
        value = read7BitInt()
        return value
    }

    override fun close() {
        stream.close()
    }
}
