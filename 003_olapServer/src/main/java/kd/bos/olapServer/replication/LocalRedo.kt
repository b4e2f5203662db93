/*
 * Encodes cube changes as binary redo records in one local 8170-byte buffer and hands that buffer
 * to the replication master for merging. The changes are inserts, measure updates, DDL text and
 * cube-recover checksums. Each record starts with a head made of a short, an int cube id and a
 * long transaction id; the short packs the type code in its top bits and the content length below.
 * After each add, a buffer with at most maxRecordLen bytes left is force-merged, retrying until
 * accepted; otherwise one non-blocking merge is attempted and its result returned. As observer
 * factory, it gives each cube partition and transaction a RedoCubeDataObserver writing into this
 * buffer.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.storages.ICubeDataObserverFactory
import kd.bos.olapServer.storages.RedoCubeDataObserver

class LocalRedo (private val master: IReplicationMaster) : ICubeDataObserverFactory {
    companion object {
        /**
         * Serves as the free-space threshold that forces a merge. Four times this value is the
         * exclusive upper bound on a record's content length.
         */
        private const val maxRecordLen = 1 shl 12
    }

    /**
     * The position marks the end of records not yet merged, and it is cleared only after the
     * master accepts the buffer.
     */
    private val buffer = ByteBuffer.allocate(8170)
    /**
     * Holds the page LSN from the latest accepted merge; flushSyncSlaves reports it to the slaves.
     */
    private var lastMergePageLSN = 0L
    private val encoder = Encoding()
    private val encodeContext = EncodeContext()

    /**
     * Writes at an absolute index without moving the position, so the head can be back-filled
     * after the content length is known. For example, a code of 2 with length 100 packs to 0x4064.
     */
    private fun writeRecordHead(target: ByteBuffer, position: Int, redoType: RedoType, length: Int, cubeId: Int, tid: Long): Int {
        require(length in 0 until maxRecordLen * 4)
        target.putShort(position, ((redoType.code shl 13) or length).toShort())
        target.putInt(position + 2, cubeId)
        target.putLong(position + 6, tid)
        return 2 + 4 + 8
    }
    /**
     * Relative variant that advances the position, used when the length is known before the
     * content is written.
     */
    private fun writeRecordHead(target: ByteBuffer, redoType: RedoType, length: Int, cubeId: Int, tid: Long): Int {
        require(length in 0 until maxRecordLen * 4)
        target.putShort(((redoType.code shl 13) or length).toShort())
        target.putInt(cubeId)
        target.putLong(tid)
        return 2 + 4 + 8
    }

    private fun writeKey(target: ByteBuffer, key: IDimensionKeys): Int {
        for (i in 0 until key.count) {
            target.putInt(key[i])
        }
        return key.count * 4
    }

    /**
     * The packed short holds bit 15 for a plain int value, bits 11 to 14 for the measure index and
     * the low 11 bits for the length. For example, an int in measure 3 with length 4 gives 0x9804.
     */
    private fun writeRecordMeasureHead(target: ByteBuffer, decodeType: Boolean, index: Int, length: Int): Int {
        require(index in 0..15 && length in 0 until (1 shl 11))
        target.putShort(
            (if (decodeType) ((index shl 11) or length) or 0x8000
            else (index shl 11) or length)
                .toShort()
        )
        return RedoRecordMeasureHead.RECORD_MEASURE_HEAD
    }

    private fun writeMeasure(target: ByteBuffer, value: IMeasureValues): Int {
        var result = 0
        for (i in 0 until value.count) {
            // A null or undefined measure is treated as int 0, so its head marks a 4-byte int and
            // 0 is written.
            val intValue =
                if (value[i] === undefined || value[i] == null) {
                    0
                } else {
                    encoder.encode(value[i], encodeContext)
                }

            val length =
                if (intValue < 0) {
                    encodeContext.len
                } else {
                    4
                }
            result += writeRecordMeasureHead(target, intValue >= 0, i, length)

            if (intValue < 0) {
                target.put(encodeContext.current, 0, length)
            } else {
                if (value[i] === undefined || value[i] == null) {
                    target.putInt(0)
                } else {
                    target.putInt(intValue.setTrue(31))
                }
            }

            result += length
        }

        return result
    }

    /**
     * Content is the partition id, then one int per key member, then the measures; the returned
     * length excludes the head.
     */
    private fun writeInsertRecordContent(target: ByteBuffer, partitionId: Int, key: IDimensionKeys, value: IMeasureValues): Int {
        var result = 0
        target.putInt(partitionId)
        result += 4

        result += writeKey(target, key)
        result += writeMeasure(target, value)
        return result
    }

    /**
     * Content is the partition id, the row index and the measures.
     */
    private fun writeUpdateRecordContent(target: ByteBuffer, partitionId: Int, index: Int, value: IMeasureValues): Int {
        var result = 0
        target.putInt(partitionId)
        target.putInt(index)
        result += 8

        result += writeMeasure(target, value)
        return result
    }

    fun addInsertRecord(tid: Long, cubeId: Int, partitionId: Int, key: IDimensionKeys, value: IMeasureValues): Boolean {
        val startIndex = buffer.position()
        // Reserves the head slot first and fills it after the content, because the head needs the
        // content length.
        buffer.position(startIndex + RedoRecordHead.RECORD_HEAD)
        val length = writeInsertRecordContent(buffer, partitionId, key, value)
        writeRecordHead(buffer, startIndex, RedoType.INSERT, length, cubeId, tid)
        // Returns true when the buffer was merged, and false when the single attempt failed and
        // the records stay buffered.
        if (buffer.remaining() <= maxRecordLen) {
            forceMerge()
            return true
        }
        return tryMerge()
    }

    fun addUpdateRecord(tid: Long, cubeId: Int, partitionId: Int, index: Int, value: IMeasureValues): Boolean {
        val startIndex = buffer.position()
        buffer.position(startIndex + RedoRecordHead.RECORD_HEAD)
        val length = writeUpdateRecordContent(buffer, partitionId, index, value)
        writeRecordHead(buffer, startIndex, RedoType.UPDATE, length, cubeId, tid)
        if (buffer.remaining() <= maxRecordLen) {
            forceMerge()
            return true
        }
        return tryMerge()
    }

    fun addDDLRecord(tid: Long, cubeId: Int, command: String): Boolean {
        // The trailing NUL byte ends the command text, which is encoded as UTF-8.
        val cmdBytes = (command + '\u0000').toByteArray()
        if (buffer.remaining() - RedoRecordHead.RECORD_HEAD > cmdBytes.size) {
            writeRecordHead(buffer, RedoType.METADATA, cmdBytes.size, cubeId, tid)
            buffer.put(cmdBytes, 0, cmdBytes.size)
            if (buffer.remaining() <= maxRecordLen) {
                forceMerge()
                return true
            }
            return tryMerge()
        } else {
            // 大型的命令要分开分多个REDO记录存放
            var offset = 0
            while (offset < cmdBytes.size) {
                // Each chunk takes all the space left after a head, and each chunk is force-merged
                // so the next one starts in an empty buffer.
                val length = minOf(buffer.remaining() - RedoRecordHead.RECORD_HEAD, cmdBytes.size - offset)
                writeRecordHead(buffer, RedoType.METADATA, length, cubeId, tid)
                buffer.put(cmdBytes, offset, length)
                offset += length
                forceMerge()
            }
        }
        return true
    }

    fun addCubeRecoverRecord(tid: Long, cubeId: Int, md5: ByteArray) {
        require(md5.size == 16)
        val startIndex = buffer.position()
        // The head goes at the current position before the position moves past it, then the
        // 16-byte digest follows. This record is always force-merged.
        writeRecordHead(buffer, startIndex, RedoType.CubeRecover, 16, cubeId, tid)
        buffer.position(startIndex + RedoRecordHead.RECORD_HEAD)
        buffer.put(md5)
        forceMerge()
    }

    private fun tryMerge(): Boolean {
        val mergePage = master.tryMerge(buffer)
        // A return of -1 means the master could not take the buffer now, so the buffer is left
        // intact for a later merge.
        if (mergePage == -1L) {
            return false
        }
        lastMergePageLSN = mergePage
        buffer.clear()
        return true
    }

    fun forceMerge() {
        // With nothing buffered, nothing is merged and lastMergePageLSN stays unchanged.
        if (buffer.position() == 0) {
            return
        }
        var mergePage = master.tryMerge(buffer)
        // Polls once per millisecond and blocks the caller until the master accepts the buffer.
        while (mergePage == -1L) {
            Thread.sleep(1)
            mergePage = master.tryMerge(buffer)
        }
        lastMergePageLSN = mergePage
        buffer.clear()
    }

    fun flushSyncSlaves() {
        // Merging first makes the page LSN passed to syncSlaves cover every record added so far.
        forceMerge()
        master.syncSlaves(lastMergePageLSN)
    }

    override fun create(cubeId: Int, partitionId: Int, tid: Long): IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>? {
        return RedoCubeDataObserver(this, cubeId, partitionId, tid)
    }

    override fun onForce() {
        flushSyncSlaves()
    }
}
