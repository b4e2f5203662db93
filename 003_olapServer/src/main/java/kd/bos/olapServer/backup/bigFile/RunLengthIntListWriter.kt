/*
 * Encodes non-negative ints into the block format that RunLengthIntListReader decodes. write()
 * keeps the previous value and a count. Equal neighbours are grouped into continuous runs, stored
 * as a header plus the value. Differing neighbours go into disperse blocks, whose varints wait in
 * writeCache until the block is emitted. flush() must follow the last write, or the pending block
 * is never written. Example: writing 5,5,5,7,8,8 and then calling flush() emits 83 05, 01 07, 82
 * 08.
 */
package kd.bos.olapServer.backup.bigFile

import java.io.Closeable
import java.io.OutputStream

class RunLengthIntListWriter(val stream: OutputStream) :Closeable{
    private var count:Long=0
    private var preValue = -1
    private var preValueByteSize=0
    private var isDisperse=false
    /**
     * Pending disperse values start at index 0. The last byte is kept for the block header, which
     * fits because 127 values take at most 635 bytes.
     */
    private val writeCache = ByteArray(1024)
    private var cacheIndex = 0
    /**
     * Appends the value low bits first, in 7-bit groups, and returns its byte count so a trailing
     * value can be cut off later.
     */
    private fun write7BitInt(value: Int):Int{
        require(value>=0)
        var v = value
        val startIndex = cacheIndex
        while(v>=128){
            writeCache[cacheIndex++] = (v or 128).toByte()
            v = v shr 7
        }
        writeCache[cacheIndex++]=v.toByte()
        return cacheIndex - startIndex
    }

    /**
     * Rebuilds the cache from index 0, discarding any pending disperse bytes, then writes the run
     * header and preValue. Counts above 63 set bit 64 and carry count shr 6 in further bytes.
     */
    private fun writeContinuousData(){
        cacheIndex = 0
        if(count<=63){
            writeCache[cacheIndex++]=(count.toInt() or 128).toByte()
        }else{
            writeCache[cacheIndex++] = (count.toInt() or 128 or 64).toByte()
            var number = count shr 6
            while (number>=128){
                writeCache[cacheIndex++] = (number or 128).toByte()
                number = number shr 7
            }
            writeCache[cacheIndex++] = number.toByte()
        }
        write7BitInt(preValue)
        stream.write(writeCache,0,cacheIndex)
        count = 0
        cacheIndex=0
    }

    private fun writeDisperseData(){
        require(count<=127){"一个离散数据块最多只能表示127个数据"}
        writeCache[writeCache.size - 1] = count.toByte()
        stream.write(writeCache,writeCache.size-1,1)
        stream.write(writeCache,0,cacheIndex)
        count = 0
        cacheIndex=0
    }

    fun write(value: Int){
        require(value >= 0)
        if(preValue == -1){
            preValue = value
            count = 1
            isDisperse = false
            return
        }
        if(isDisperse){
            if(preValue == value){
                // The previous value leaves the disperse block: its bytes are cut from the cache,
                // and it starts a run of two with the current value.
                --count//最后一个数据不能计入到离散内
                if(count>0) {
                    cacheIndex -= preValueByteSize
                    writeDisperseData()
                }
                isDisperse=false
                count=2//上一个和现在的数据
            }else{
                preValue = value
                // Blocks are capped at 127 because the count goes into one header byte with bit
                // 128 clear.
                if(count >= 127)
                    writeDisperseData()
                preValueByteSize = write7BitInt(value)
                ++count
            }
        }else{
            if(preValue == value){
                ++count
            }else{
                isDisperse=true
                // A lone previous value becomes the first member of the new disperse block rather
                // than a run of one.
                if(count>1){
                    writeContinuousData()
                }else{
                    write7BitInt(preValue)
                    count = 1
                }
                preValueByteSize = write7BitInt(value)
                preValue = value
                ++count
            }
        }
    }

    fun flush(){
        if(count>0){
            if(isDisperse)
                writeDisperseData()
            else
                writeContinuousData()
        }
        stream.flush()
    }

    override fun close(){
        stream.close()
    }
}
