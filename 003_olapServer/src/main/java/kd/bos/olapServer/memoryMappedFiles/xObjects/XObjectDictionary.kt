/*
 * Hash multimap from an object id to (field id, value) entries, kept in memory-mapped storage.
 * buckets holds each chain's head row index, entries links rows through next, and valueList keeps
 * values through the fourth int slot of each entry row plus a byte heap, so one row index
 * identifies both. Removed rows are marked with object id -1 and pushed onto a free list whose
 * head lives in the metadata, and add reuses them before appending. Mutations set a dirty flag
 * that force clears after flushing the parts.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

import java.io.Closeable

import kd.bos.olapServer.collections.HashHelpers
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.memoryMappedFiles.dynamicData.IEncoding
import kd.bos.olapServer.memoryMappedFiles.dynamicData.IMutableHeapByte
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableCanSetListAny

class XObjectDictionary(private val buckets: IMutableArrayInt,
                        private val metadata: XObjectEntryMetadata,
                        heap: IMutableHeapByte,
                        encoding: IEncoding = Encoding()) : Closeable, IDataContainer {
    private val entries = MutableListXObjectEntry(metadata)
    private val valueList = MutableCanSetListAny(entries.createListInt(), heap, encoding)
    /**
     * Set by every mutating call; force flushes and may bump the version only while it is true.
     */
    private var _dirty: Boolean = false

    private fun initialize() {
        val size = HashHelpers.GetPrime(0)
        buckets.resize(size)
        buckets.fill(-1)
    }

    /**
     * Rehashes every live row into a larger bucket array; free rows (object id -1) are skipped, so
     * their next links, which form the free list, stay intact.
     */
    private fun resize() {
        val size = HashHelpers.ExpandPrime(buckets.length)
        buckets.resize(size)
        buckets.fill(-1)
        val count = entries.count
        for (i in 0 until count) {
            val entry = entries[i]
            val objectId = entry.objectId
            if (objectId != -1) {
                // Clearing the sign bit keeps the remainder non-negative for negative ids such as
                // special ids.
                val bucket = (objectId and 0x7F_FF_FF_FF) % size
                entries.setEntryNext(i, buckets[bucket])
                buckets[bucket] = i
            }
        }
    }

    /**
     * Hands out a block of fresh field ids as a half-open range: with lastCustomFieldId 10 and
     * count 3 it returns 10, 11, 12 and stores 13. Negative counts fail the require.
     */
    fun incrementFieldId(count: Int): IntProgression {
        if (count == 0) {
            return IntRange.EMPTY
        }
        require(count > 0)
        val fieldId = metadata.lastCustomFieldId
        val newFieldId = fieldId + count
        metadata.lastCustomFieldId = newFieldId
        _dirty = true
        return fieldId until newFieldId
    }

    fun incrementXObjectId(count: Int): IntProgression {
        if (count == 0) {
            return IntRange.EMPTY
        }
        require(count > 0)
        val objectId = metadata.lastObjectId
        val newObjectId = objectId + count
        metadata.lastObjectId = newObjectId
        _dirty = true
        return objectId until newObjectId
    }

    /**
     * Special ids grow downward: with lastSpecialId -1 and count 2 it returns -1, -2 and stores
     * -3.
     */
    fun decrementSpecialId(count: Int): IntProgression {
        if (count == 0) {
            return IntRange.EMPTY
        }
        require(count > 0)
        val specialId = metadata.lastSpecialId
        val newSpecialId = specialId - count
        metadata.lastSpecialId = newSpecialId

        _dirty = true
        return specialId downTo (newSpecialId + 1)
    }

    /**
     * No duplicate check is made, so the same object and field can hold several entries.
     */
    fun add(xobjId: Int, fieldId: Int, value: Any) {
        if (buckets.length == 0) {
            initialize()
        }
        var targetBucket = (xobjId and 0x7F_FF_FF_FF) % buckets.length
        if (metadata.freeListHead >= 0) {
            val index = metadata.freeListHead
            // The free list is popped before the row is overwritten, because the new entry
            // replaces the stored next link.
            metadata.freeListHead = entries[index].next
            entries[index] = XObjectEntry(xobjId, fieldId, buckets[targetBucket])
            valueList[index] = value
            buckets[targetBucket] = index
        } else {
            val index = entries.count
            // Grows once rows reach twice the bucket count, e.g. when appending row 6 with 3
            // buckets; the bucket is recomputed because it depends on the array length.
            if (index shr 1 >= buckets.length) {
                resize()
                targetBucket = (xobjId and 0x7F_FF_FF_FF) % buckets.length
            }
            // entries.add runs first, so the value view writes into the new row; the require
            // asserts that both lists report the same index.
            require(entries.add(XObjectEntry(xobjId, fieldId, buckets[targetBucket])) == valueList.add(value))
            buckets[targetBucket] = index
        }
        _dirty = true
    }

    /**
     * Keys are unchanged, so the row stays in its chain.
     */
    fun update(index: Int, value: Any) {
        valueList[index] = value
        _dirty = true
    }

    /**
     * Walks the bucket chain to unlink the row, tracking the previous row; an index not found in
     * the chain changes nothing but the dirty flag.
     */
    fun remove(index: Int) {
        val removeEntry = entries[index]
        val xobjId = removeEntry.objectId
        val targetBucket = (xobjId and 0x7F_FF_FF_FF) % buckets.length
        var last = -1
        var i = buckets[targetBucket]
        while (i >= 0) {
            if (i == index) {
                if (last < 0) {
                    buckets[targetBucket] = entries[i].next
                } else {
                    entries.setEntryNext(last, entries[i].next)
                }
                valueList[index] = null
                // The marked row becomes the new free list head, linked to the previous head.
                entries[i] = XObjectEntry(-1, -1, metadata.freeListHead)
                metadata.freeListHead = i
                break
            }
            last = i
            i = entries[i].next
        }
        _dirty = true
    }

    fun createEntryIterator(xobjId: Int, fieldId: Int): IEntryIterator {
        return EntryIteratorByObjectIdAndFieldId(xobjId, fieldId)
    }

    fun createEntryIterator(xobjId: Int): IEntryIterator {
        return EntryIteratorByObjectId(xobjId)
    }

    fun createEntryIterator(): IEntryIterator {
        return AllFieldValuesEntryIterator()
    }

    interface IEntryIterator : IIterator {
        val entryIndex: Int
        val objectId: Int
        val fieldId: Int
        val value: Any?
    }

    /**
     * A scratch entry whose next starts at the bucket head lets the first next() begin the chain
     * walk; an empty table or object id -1 yields no results.
     */
    private abstract inner class LinkedEntryIterator(objectId: Int) : IEntryIterator {
        override val entryIndex: Int
            get() = index
        private var index: Int
        private val entry: XObjectEntry

        init {
            index = if (buckets.length == 0 || objectId == -1) -1 else {
                val targetBucket = (objectId and 0x7F_FF_FF_FF) % buckets.length
                buckets[targetBucket]
            }
            entry = XObjectEntry(-1, -1, index)
        }

        override fun next(): Boolean {
            index = entry.next
            while (index >= 0) {
                entries.fill(index, entry)
                // Chains mix ids that share a bucket, so each subclass filters the rows.
                if (match()) {
                    return true
                }
                index = entry.next
            }
            return false
        }

        abstract fun match(): Boolean

        override val objectId get() = entry.objectId
        override val fieldId get() = entry.fieldId
        /**
         * Only meaningful after next() has returned true.
         */
        override val value get() = valueList[index]
    }

    private inner class EntryIteratorByObjectId(private val matchObjectId: Int) : LinkedEntryIterator(matchObjectId) {
        override fun match(): Boolean {
            return objectId == matchObjectId
        }
    }

    private inner class EntryIteratorByObjectIdAndFieldId(private val matchObjectId: Int, private val matchFieldId: Int) : LinkedEntryIterator(matchObjectId) {
        override fun match(): Boolean {
            return objectId == matchObjectId && fieldId == matchFieldId
        }
    }

    private inner class EntryIteratorByObjectIdAndFieldIdAndValue(private val matchObjectId: Int, private val matchFieldId: Int, private val matchValue: Any) : LinkedEntryIterator(matchObjectId) {
        override fun match(): Boolean {
            return objectId == matchObjectId && fieldId == matchFieldId && value == matchValue
        }
    }

    private inner class AllFieldValuesEntryIterator : IEntryIterator {
        private var index = -1
        private val entry = XObjectEntry(-1, -1, -1)
        /**
         * The row count is captured once, so rows appended later are not visited; free rows are
         * skipped by their negative object id.
         */
        private val size = entries.count
        override val entryIndex: Int
            get() = index

        override fun next(): Boolean {
            @Suppress("IntroduceWhenSubject")
            index++
            while (index < size) {
                entries.fill(index, entry)
                if (entry.objectId >= 0) {
                    return true
                }
                index++
            }
            return false
        }

        override val objectId get() = entry.objectId
        override val fieldId get() = entry.fieldId
        override val value get() = valueList[index]
    }

    var metadataVersion: Version
        get() = metadata.metadataVersion
        set(value) {
            metadata.metadataVersion = value
        }
    val changeVersion: Long get() = metadata.version

    /**
     * The flag is cleared only after every part has been flushed, so an exception leaves it set
     * for a later retry.
     */
    override fun force() {
        if (_dirty) {
            if (!entries.dirty) metadata.version++
            (buckets as? IDataContainer)?.force()
            (entries as? IDataContainer)?.force()
            (valueList as? IDataContainer)?.force()
            _dirty = false
        }
    }

    /**
     * Closes the parts without calling force first.
     */
    override fun close() {
        (buckets as? Closeable)?.close()
        (entries as? Closeable)?.close()
        (valueList as? Closeable)?.close()
    }
}
