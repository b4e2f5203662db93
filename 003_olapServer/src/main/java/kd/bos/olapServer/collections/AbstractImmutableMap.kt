/*
 * A read-only hash lookup built on two backing stores: buckets holds, for each bucket, the index
 * of its first entry or -1, and entries holds each entry's hashcode and the index of the next
 * entry in the same chain. A lookup masks the key's hash to a non-negative value, picks a bucket
 * by remainder and walks that chain. The walk skips entries whose stored hash differs, then
 * confirms a match through the subclass's equalsKey. Closing releases whichever stores are
 * Closeable, and chain-length statistics can be printed for tuning.
 */
package kd.bos.olapServer.collections

import java.io.Closeable
import kd.bos.olapServer.common.IEqualityComparer

abstract class AbstractImmutableMap<TKey>(private val buckets: IImmutableArrayInt,
                                          private val entries: IImmutableListHashMapEntry,
                                          comparer: IEqualityComparer<in TKey>) : Closeable {

    /**
     * The cast only narrows the declared type; this class passes the comparer nothing but TKey
     * values.
     */
    protected val comparer: IEqualityComparer<TKey> = comparer as IEqualityComparer<TKey>;

    fun getKeyIndex(key: TKey): Int {
        // Clearing the sign bit keeps the remainder in getKeyIndex non-negative, so a hash of -5
        // (0xFFFFFFFB) becomes 0x7FFFFFFB.
        return getKeyIndex(key, comparer.getHashCode(key) and 0x7fffffff);
    }

    protected fun getKeyIndex(key: TKey, hashcode: Int): Int {
        val bucketsLength = buckets.length;
        if (bucketsLength == 0) {
            return -1;
        }
        if (hashcode < 0) {
            throw RuntimeException();
        }
        // With hashcode 23 and 7 buckets the chain starts in bucket 2; a head of -1 means the
        // bucket is empty and the loop never runs.
        val targetBucket = hashcode % bucketsLength;
        var i = buckets.get(targetBucket) ;
        while (i >= 0) {
            // Comparing the stored hash first means equalsKey runs only for entries that already
            // agree on the hash.
            if (entries.getEntryHashcode(i) == hashcode) {
                if (equalsKey(i, key)) {
                    return i;
                }
            }
            i = entries.getEntryNext(i);
        }
        return -1;
    }

    protected abstract fun equalsKey(index: Int, key: TKey): Boolean;

    val count: Int get() {
        return entries.count;
    }

    override fun close() {
        if(buckets is Closeable) {
            (buckets as Closeable).close();
        }
        if(entries is Closeable) {
            (entries as Closeable).close();
        }
    }

    override fun toString(): String {
        return "count = " + count;
    }

    internal fun getLinkCountersString() : String {
        val (linkCounters, veryBigLinkCounters) = getStatisticsInfo();
        // The loop trims trailing zero counters; if every counter is zero, last ends at -1 and the
        // method returns an empty string.
        var last = linkCounters.size - 1;
        // skip trailing zero counters
        while (linkCounters[last] == 0 && --last >= 0) {
        }
        if(last < 0) {
            return "";
        }
        val sb = StringBuilder();
        for(i in 0..last) {
            sb.appendln("$i \t ${linkCounters[i]}");
        }
        if (veryBigLinkCounters != 0) {
            sb.appendln("[Very Big] \t $veryBigLinkCounters");
        }
        return sb.toString();
    }

    private fun getStatisticsInfo() : Pair<IntArray, Int> {
        val linkCounters = IntArray(20);
        var veryBigLinkCounters = 0;
        val entryCount = count;
        for(i in 0 until entryCount) {
            var next = i ;
            // Entries with a negative hashcode are not counted; resize likewise leaves them out of
            // every chain.
            if (entries.getEntryHashcode(i) < 0) {
                continue;
            }
            // The count is the number of next links followed from entry i to the end of its chain.
            // An entry whose next is -1 gives 0, and i→a→b→-1 gives 2. Lengths of 20 or more go to
            // veryBigLinkCounters.
            var linkCount = -1;
            do {
                next = entries.getEntryNext(next);
                linkCount++;
            } while (next >= 0);
            if (linkCount < linkCounters.size) {
                linkCounters[linkCount]++;
            } else {
                veryBigLinkCounters++;
            }
        }
        return Pair(linkCounters, veryBigLinkCounters);
    }
}
