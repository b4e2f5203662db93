/*
 * Adds insertion to the chained hash lookup, with buckets created lazily at a prime size and
 * filled with -1. On insertion the caller's addEntry callback must append the entry at index
 * count, linked to the current chain head; the map then makes that entry the new head. Once count
 * reaches three quarters of the bucket length, the buckets grow and every chain is rebuilt.
 * getOrAdd reports a found entry as its index, a new entry as -(index+1), and a refusal by the
 * strategy as Int.MIN_VALUE. force flushes each store that is an IDataContainer.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

abstract class AbstractMutableMap<TKey, TEntry: HashMapEntry>(
                                                      private val buckets: IMutableArrayInt,
                                                      private val entries: IMutableListHashMapEntry<TEntry>,
                                                      comparer: IEqualityComparer<in TKey>)
    : AbstractImmutableMap<TKey>(buckets, entries, comparer), IDataContainer {

    constructor(buckets: IMutableArrayInt, entries: IMutableListHashMapEntry<TEntry>) : this(buckets, entries, DefaultEqualityComparer.default);

    /**
     * This is computed from the bucket length at construction, so empty buckets give 0; initialize
     * and resize recompute it.
     */
    private var bucketsResizeCount = getNeedResizeLength();

    private fun getNeedResizeLength() : Int {
        val bucketsLength = buckets.length;
        // For small tables the threshold is three quarters of the length, computed in Long, so 7
        // buckets give 21/4 = 5. From 1073741823 upward the threshold equals the length.
        return if (bucketsLength < 1073741823) {
            (bucketsLength * 3L / 4).toInt()
        } else {
            bucketsLength
        }
    }

    private fun initialize() {
        val newSize = HashHelpers.GetPrime(0);
        buckets.resize(newSize);
        buckets.fill(-1);
        bucketsResizeCount = getNeedResizeLength();
    }

    protected fun getOrAdd(key: TKey, addEntry: IAddEntryFunction<in TKey>) : Int {
        return getOrAdd(key, comparer.getHashCode(key) and 0x7fffffff, addEntry, null);
    }

    protected fun getOrAdd(key: TKey, addEntry: IAddEntryFunction<in TKey>, strategy: IGetOrAddStrategy?) : Int {
        return getOrAdd(key, comparer.getHashCode(key) and 0x7fffffff, addEntry, strategy);
    }

    protected fun getOrAdd(key: TKey, hashcode: Int, addEntry: IAddEntryFunction<in TKey>, strategy: IGetOrAddStrategy?) : Int {
        val bucketsLength = buckets.length;
        if(bucketsLength == 0) {
            // Buckets are created on first insertion, so an empty map allocates no bucket space.
            initialize();
        }
        require(hashcode >= 0) { "hashcode:" +hashcode+" 必须大于等于0"};
        var targetBucket = hashcode % buckets.length;
        var i = buckets.get(targetBucket);
        while (i >= 0) {
            if (entries.getEntryHashcode(i) == hashcode && equalsKey(i, key)) {
                return i;
            }
            i = entries.getEntryNext(i);
        }
        if(strategy == null || strategy.canAdd()) {
            // The new entry's index is the current count, taken before addEntry appends it.
            val index = count;
            if (index >= bucketsResizeCount) {
                resize();
                // Resizing changes the modulus, so the bucket must be chosen again before the new
                // entry is linked.
                targetBucket = hashcode % buckets.length;
            }
            // addEntry must append at index count and link it to the current chain head, so
            // the new entry becomes the head.
            require(index == addEntry.invoke(key, hashcode, buckets.get(targetBucket)));
            buckets.set(targetBucket, index);
            // Encoding a new entry as -(index+1) keeps it negative even for index 0, which gives
            // -1; the caller can recover the index as -result - 1.
            return -(index + 1);
        } else {
            return Int.MIN_VALUE;
        }
    }

    protected fun add(key: TKey, addEntry: IAddEntryFunction<in TKey>) : Int {
        return add(key, comparer.getHashCode(key) and 0x7fffffff, addEntry);
    }

    /**
     * No search is made first, so if an equal key is already present it stays, and the new entry
     * is chained ahead of it and found first afterwards.
     */
    protected fun add(key: TKey, hashcode: Int, addEntry: IAddEntryFunction<in TKey>) : Int {
        val bucketsLength = buckets.length;
        if(bucketsLength == 0) {
            initialize();
        }
        require(hashcode >= 0) { "hashcode:" +hashcode+" 必须大于等于0"};
        var targetBucket = hashcode % buckets.length;
        val index = count;
        if (index >= bucketsResizeCount) {
            resize();
            targetBucket = hashcode % buckets.length;
        }
        require(index == addEntry.invoke(key, hashcode, buckets.get(targetBucket)));
        buckets.set(targetBucket, index);
        return index;
    }

    private fun resize() {
        val currentCount = buckets.length;
        val newSize = HashHelpers.ExpandPrime(currentCount);
        buckets.resize(newSize);
        buckets.fill(-1);
        val entryCount = count;
        // Entries are relinked in ascending order, so each bucket's head is its highest index, the
        // same order that insertion produces.
        for(i in 0 until entryCount) {
            val hashcode = entries.getEntryHashcode(i);
            // Entries with a negative hashcode are left out of every chain and are unreachable
            // after the rebuild.
            if (hashcode >= 0) {
                val bucket = hashcode % newSize;
                entries.setEntryNext(i, buckets.get(bucket));
                buckets.set(bucket, i);
            }
        }
        bucketsResizeCount = getNeedResizeLength();
    }

    override fun force() {
        if(buckets is IDataContainer) {
            (buckets as IDataContainer).force();
        }
        if(entries is IDataContainer) {
            (entries as IDataContainer).force();
        }
    }
}
