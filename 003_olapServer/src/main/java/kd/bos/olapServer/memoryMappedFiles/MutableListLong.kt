/*
 * Keeps a sparse list of longs in a memory-mapped buffer where zeros at the ends take no storage.
 * The logical count is start + validCount + emptyCount. Only the validCount slots are stored, from
 * byte 0, and logical index i maps to slot i - start. add updates these three counters. force
 * writes them back to the metadata and flushes. GetValidValues iterates over the stored span
 * through ValidValueIterator.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexValueIterator
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.query.ValidValueIterator
import kd.bos.olapServer.tools.Res

import kotlin.collections.IntIterator
import kotlin.ranges.IntRange

class MutableListLong : IMutableListLong, IImmutableBitmap, IDataContainer {

    private val metadata: ListMetadata

    override val count: Int get() {
        // For example, after adding 0, 0, 5, 0, 0 the start is 2, validCount is 1, emptyCount is 2
        // and count is 5.
        return this._start + this._validCount + this._emptyCount
    }

    private var entriesBuffer: IByteBuffer
    private var _emptyCount: Int = 0
    private var _validCapacity: Int = 0
    private var _validCount: Int = 0
    private var _start: Int = 0

    /**
     * The last stored logical index. It is start - 1 when nothing is stored, which makes the
     * default range empty.
     */
    private val last: Int
        get() = this._start + this._validCount - 1

    constructor(metadata: ListMetadata) {

        this.metadata = metadata
        this._start = metadata.start
        this._validCount = metadata.validCount
        this._emptyCount = metadata.emptyCount
        this.entriesBuffer = metadata.contentBuffer
        this._validCapacity = AbstractMetadata.getCapacityFromByteBuffer(this.entriesBuffer.capacity, entryBytes)

        require(this._validCapacity >= this._validCount)
    }


    override fun get(index: Int): Long {
        require(index >= 0)

        val realIndex = index - this._start
        // Indices before the start or past the stored slots, including trailing empties, read as 0
        // without touching the buffer.
        return if (realIndex < 0 || realIndex >= this._validCount) 0.toLong() else this.entriesBuffer.getLong(
            realIndex * entryBytes
        )
    }

    override fun add(value: Long): Int {
        // leading zeros only move the start, trailing zeros are counted until a non-zero value follows
        if (value == 0.toLong()) {
            if (this._validCount == 0) {
                this._start++
            } else {
                this._emptyCount++
            }
        } else {
            // Pending trailing zeros become stored slots. In the example above, adding 7 makes
            // validCount 3, writes 7 to slot 3 and returns index 5. Slots 1 and 2 are not written
            // here.
            this._validCount += this._emptyCount
            this._emptyCount = 0
            if (this._validCount >= this._validCapacity) {
                this.resize(this.metadata.getMinSize(this._validCount + 1, entryBytes))
            }

            this.entriesBuffer.putLong(this._validCount.toLong() * entryBytes, value)
            this._validCount++
        }

        return this.count - 1
    }

    private fun resize(newCapacity: Int) {
        // Logical indices must stay within Int range, so the start plus the stored capacity may
        // not exceed Integer.MAX_VALUE.
        if (this._start.toLong() + newCapacity > java.lang.Integer.MAX_VALUE) {
            throw Res.getIndexOutOfBoundsException(Res.AbstractMetadataException_3,_start+newCapacity.toLong())
        }

        if (newCapacity > this._validCapacity) {
            val newByteSize = newCapacity.toLong() * entryBytes
            this.entriesBuffer = this.metadata.resize(newByteSize)
            this._validCapacity = AbstractMetadata.getCapacityFromByteBuffer(
                this.entriesBuffer.capacity,
                entryBytes
            )
        }
    }

    override fun force() {
        this.metadata.start=(this._start)
        this.metadata.validCount=(this._validCount)
        this.metadata.emptyCount=(this._emptyCount)
        this.metadata.force()
    }

    override fun close() {
        this.metadata.close()
    }

    /**
     * Clips the requested range to the stored span. The default bounds and the lower clip use the
     * current start.
     */
    fun GetValidValues(start: Int = this._start,
                       last: Int = this.last): IIndexValueIterator {

        require(start <= this.count)

        return this.GetValidValues(
            ((if (start > this._start) start else this._start)..(if (last < this.last) last else this.last)).iterator())
    }

    fun GetValidValues(indexIterator: IntIterator): IIndexValueIterator {
        return ValidValueIterator(this, indexIterator)
    }

    fun GetValidValues(indexRange: IntRange): IIndexValueIterator {
        return ValidValueIterator(this, indexRange.iterator())
    }


    companion object {
        const val entryBytes: Long = 8
    }
}
