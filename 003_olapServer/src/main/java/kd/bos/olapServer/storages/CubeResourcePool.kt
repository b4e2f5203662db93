/*
 * Caches, per cube, the structures derived from CubeDataStorage: a lazily built input row list,
 * one mutable fixed number map per dimension, and several versioned pools for measures, dimension
 * keys, query bitmaps, buckets, hash map entries and immutable fixed number maps. Every pool
 * builds its values from dataStorage and tags each entry with the current version from
 * changeVersionManager. Entries taken from a pool are handed back with release, as
 * tryGetFixedNumber and rowCount do. gc trims the pools, and it drops the row list and the mutable
 * maps once two gc passes in a row see the same change version. close empties everything, and
 * after that inputRowList throws ClosedChannelException.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey
import kd.bos.olapServer.query.EmptyQueryBitmap
import kd.bos.olapServer.storages.pools.BucketEntry
import kd.bos.olapServer.storages.pools.DimensionEntry
import kd.bos.olapServer.storages.pools.FixedNumberEntry
import kd.bos.olapServer.storages.pools.HashMapEntry
import kd.bos.olapServer.storages.pools.MeasureEntry
import kd.bos.olapServer.storages.pools.PoolWithVersion
import kd.bos.olapServer.storages.pools.QueryBitmapEntry
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * dataStorage supplies every cached value, and changeVersionManager's version is the tag each pool
 * uses to tell current entries from stale ones.
 */
class CubeResourcePool(private val dataStorage: CubeDataStorage, private val changeVersionManager: ChangeVersionManager) {
    /**
     * Volatile so that the unlocked reads in inputRowList, rowCount and inputRowListGC see a row
     * list that was published inside the synchronized block.
     */
    @Volatile
    private var _inputRowList: InputRowList? = null
    /**
     * Version -1 is only the starting tag; rowCount recomputes whenever this tag differs from the
     * manager's current version.
     */
    private var _cachedRowCountPair = CachedRowCountPair(-1, 0)

    /**
     * Uses double-checked creation. The unlocked read serves the common case, and the monitor on
     * this also serializes creation with close and inputRowListGC, which clear the field under the
     * same lock.
     */
    internal val inputRowList: InputRowList
        get() {
            if (_isClosed) {
                throw java.nio.channels.ClosedChannelException()
            }

            val result = _inputRowList
            if (result != null) {
                return result
            }

            synchronized(this) {
                // Checked again because close may have run between the first check and taking the
                // lock.
                if (_isClosed) {
                    throw java.nio.channels.ClosedChannelException()
                }

                var v = _inputRowList
                if (v == null) {
                    // The SelectorContext wraps this pool, so selectors used by the row list fetch
                    // bitmaps and maps from these same pools.
                    v = dataStorage.createInputRowList(changeVersionManager, SelectorContext(this))
                    _inputRowList = v
                }
                return v
            }
        }

    /**
     * While the row list is loaded, its count is used directly; otherwise the count of hash map
     * entries is used, cached per change version.
     */
    val rowCount: Int
        get() {
            val inputRowList = _inputRowList
            if (inputRowList == null) {
                var cachedRowCountPair = _cachedRowCountPair
                val changeVersion = cachedRowCountPair.changeVersion
                // For example, with a cached pair (5, 120) and the manager at version 5, this
                // returns 120 without touching the entries pool.
                return if (changeVersion == changeVersionManager.changeVersion) {
                    cachedRowCountPair.rowCount
                } else {
                    val entry = getEntries()
                    val rowCount = entry.list.count
                    val cachedChangeVersion = changeVersionManager.changeVersion
                    releaseEntries(entry)
                    cachedRowCountPair = CachedRowCountPair(cachedChangeVersion, rowCount)
                    // The pair is replaced as one object, so a reader never sees a version from
                    // one computation with a count from another.
                    _cachedRowCountPair = cachedRowCountPair
                    rowCount
                }
            } else {
                return inputRowList.count
            }
        }

    private class CachedRowCountPair(val changeVersion: Long, val rowCount: Int)

    private val _measurePool = MeasurePool()

    val measurePool: PoolWithVersion<Measure, kd.bos.olapServer.collections.IImmutableList<Any>, MeasureEntry>
        get() = _measurePool as PoolWithVersion<Measure, IImmutableList<Any>, MeasureEntry>

    /**
     * Each pool subclass supplies three hooks: the current version, how dataStorage builds the
     * value for a key, and how a value and its version are wrapped into an entry.
     */
    private inner class MeasurePool : PoolWithVersion<Measure, IImmutableList<Any?>, MeasureEntry>() {
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: Measure): IImmutableList<Any?> {
            return dataStorage.getOrCreateMeasure(key)
        }

        override fun createEntry(key: Measure, value: IImmutableList<Any?>, changeVersion: Long): MeasureEntry {
            return MeasureEntry(key, value, changeVersion)
        }
    }

    /**
     * Holds one map per dimension, created on demand; closeMutableFixedNumberMaps closes and
     * clears them together with the row list.
     */
    private val _mutableFixedNumberMaps = java.util.concurrent.ConcurrentHashMap<Dimension, IMutableFixedNumberMap>()


    fun getMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap {
        var v: IMutableFixedNumberMap? = _mutableFixedNumberMaps[dimension];
        if (v == null) {
            v = dataStorage.createMutableFixedNumberMap(dimension)
            // If another thread stored a map first, that map is returned instead of the one just
            // created.
            v = _mutableFixedNumberMaps.putIfAbsent(dimension, v) ?: v
        }
        return v
    }

    /**
     * Only maps that implement Closeable are closed; clearing afterwards makes
     * getMutableFixedNumberMap build fresh maps on the next call.
     */
    private fun closeMutableFixedNumberMaps() {
        _mutableFixedNumberMaps.forEach { _, v ->
            if (v is Closeable) {
                v.close()
            }
        }
        this._mutableFixedNumberMaps.clear()
    }

    /**
     * 不可变的Fixed Number Map。
     * 指的是相同版本的MAP
     */
    private val fixedNumberMapPool: PoolWithVersion<Dimension, IImmutableFixedNumberMap, FixedNumberEntry>
        get() = _fixedNumberMapPool

    /**
     * tryGetFixedNumber uses this immutable form only when no mutable map exists yet for the
     * dimension.
     */
    private inner class FixedNumberMapPool : PoolWithVersion<Dimension, IImmutableFixedNumberMap, FixedNumberEntry>() {
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: Dimension): IImmutableFixedNumberMap {
            return dataStorage.createImmutableFixedNumberMap(key)
        }

        override fun createEntry(key: Dimension, value: IImmutableFixedNumberMap, changeVersion: Long): FixedNumberEntry {
            return FixedNumberEntry(key, value, changeVersion)
        }
    }

    private val _fixedNumberMapPool = FixedNumberMapPool()

    /**
     * Caches only non-negative fixed numbers, so members that are not found are looked up again on
     * every call.
     */
    private val _fixedNumberMaps = java.util.concurrent.ConcurrentHashMap<DimensionMemberKey, Int>()

    fun tryGetFixedNumber(dimension: Dimension, member: Member): Int {
        return tryGetFixedNumber(DimensionMemberKey(dimension, member))
    }

    /**
     * Looks in the member cache first, then the dimension's mutable map, then a pooled immutable
     * map, keyed by the member's position.
     */
    fun tryGetFixedNumber(key: DimensionMemberKey): Int {
        var result = _fixedNumberMaps[key]
        if (result == null) {

            val fixedNumberMap = _mutableFixedNumberMaps[key.dimension]
            if (fixedNumberMap != null) {
                result = fixedNumberMap.tryGetFixedNumberByPosition(key.member.position);
            } else {

                val entry = fixedNumberMapPool.get(key.dimension)
                try {
                    result = entry.map.tryGetFixedNumberByPosition(key.member.position);
                } finally {
                    // Released in finally so the entry goes back to the pool even when the lookup
                    // throws.
                    fixedNumberMapPool.release(entry)
                }
            }
            // A negative result means no fixed number; QueryBitmapPool answers it with the empty
            // bitmap, and it is not cached.
            if (result!! >= 0) {
                _fixedNumberMaps[key] = result;
            }
        }
        return result
    }

    private inner class DimensionPool : PoolWithVersion<Dimension, IImmutableListInt, DimensionEntry>() {
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: Dimension): IImmutableListInt {
            return dataStorage.getOrCreateDimensionKey(key)
        }

        override fun createEntry(key: Dimension, value: IImmutableListInt, changeVersion: Long): DimensionEntry {
            return DimensionEntry(key, value, changeVersion)
        }
    }


    /**
     * Keeps one bitmap per dimension member and records when a bitmap was last requested, so gc
     * can tell whether queries are still active.
     */
    inner class QueryBitmapPool : PoolWithVersion<DimensionMemberKey, IQueryBitmap, QueryBitmapEntry>() {

        /**
         * Holds the System.nanoTime of the latest get, or 0 before the first one.
         */
        var lastGetObjectTime: Long = 0
            private set


        fun get(dimension: Dimension, member: Member): QueryBitmapEntry {
            return get(DimensionMemberKey(dimension, member))
        }

        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: DimensionMemberKey): IQueryBitmap {
            val fixedNumber = this@CubeResourcePool.tryGetFixedNumber(key)

            // A member without a fixed number gets the shared empty bitmap, and dataStorage is not
            // asked to build one.
            if (fixedNumber < 0) {
                return EmptyQueryBitmap.default;
            }
            val context = SelectorContext(this@CubeResourcePool)
            return dataStorage.getOrCreateQueryBitmap(key.dimension, key.member, context)
        }

        override fun createEntry(key: DimensionMemberKey, value: IQueryBitmap, changeVersion: Long): QueryBitmapEntry {
            return QueryBitmapEntry(key.dimension, key.member, value, changeVersion)
        }

        override fun get(key: DimensionMemberKey): QueryBitmapEntry {
            lastGetObjectTime = System.nanoTime()
            val result = super.get(key)
            return result
        }
    }

    /**
     * The cube key only names the entry; the value always comes from
     * dataStorage.getOrCreateBuckets().
     */
    private inner class BucketPool : PoolWithVersion<Cube, IImmutableArrayInt, BucketEntry>() {
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: Cube): IImmutableArrayInt {
            return dataStorage.getOrCreateBuckets()
        }

        override fun createEntry(key: Cube, value: IImmutableArrayInt, changeVersion: Long): BucketEntry {
            return BucketEntry(key, value, changeVersion)
        }
    }

    private inner class EntryPool : PoolWithVersion<Cube, IImmutableListHashMapEntry, HashMapEntry>() {
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        /**
         * As with buckets, the key is not passed on; dataStorage builds the entries list for its
         * own cube.
         */
        override fun createValue(key: Cube): IImmutableListHashMapEntry {
            return dataStorage.getOrCreateEntries()
        }

        override fun createEntry(key: Cube, value: IImmutableListHashMapEntry, changeVersion: Long): HashMapEntry {
            return HashMapEntry(key, value, changeVersion)
        }
    }


    val queryBitmapPool: QueryBitmapPool = QueryBitmapPool()

    private val _dimensionPool = DimensionPool()

    /**
     * 维度派生键，可以按维度派生键GROUP BY
     */
    val dimensionPool: PoolWithVersion<Dimension, IImmutableListInt, DimensionEntry>
        get() = _dimensionPool

    private val _bucketsPool: BucketPool = BucketPool()


    val bucketsPool: PoolWithVersion<Cube, IImmutableArrayInt, BucketEntry>
        get() = _bucketsPool


    private val _entriesPool = EntryPool()


    val entriesPool: PoolWithVersion<Cube, IImmutableListHashMapEntry, HashMapEntry>
        get() = _entriesPool

    /**
     * Each call must be matched by releaseEntries, as in rowCount.
     */
    private fun getEntries(): HashMapEntry {
        return _entriesPool.get(dataStorage.cube)
    }

    private fun releaseEntries(entry: HashMapEntry) {
        return _entriesPool.release(entry)
    }

    /**
     * Counts consecutive gc calls skipped while queries are recent.
     */
    private var skipGCCount = 0
    /**
     * Lets only one thread run inputRowListGC at a time; the pool gc calls before it are not
     * guarded by this flag.
     */
    private val _garbageCollecting = java.util.concurrent.atomic.AtomicBoolean();


    fun gc(metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {

        if (_isClosed) {
            return
        }

        // 判断空闲时间
        if (System.nanoTime() - queryBitmapPool.lastGetObjectTime < 10_000_000_000L) {
            // 空闲时间小于10秒，跳过GC，直到跳过次数达到上限。
            if (skipGCCount++ < ByteBufferResourcePool.maxSkipCount) {
                return
            }
        }
        // Execution reaches here after 10 idle seconds, or once the skip limit is used up: with a
        // limit of 2, two busy calls return and the third one continues. The counter then starts
        // again.
        skipGCCount = 0

        // Every pool is trimmed on each pass that is not skipped, before the row list check.
        queryBitmapPool.gc()
        measurePool.gc()
        dimensionPool.gc()
        bucketsPool.gc()
        entriesPool.gc()
        fixedNumberMapPool.gc()

        // GC的版本发生了变化，则不进行GC。

        if (!_garbageCollecting.compareAndSet(false, true)) {
            // Another thread is already collecting the row list, so this call returns rather than
            // waiting.
            return
        }

        try {
            inputRowListGC(metadataLock, dataLock)
        } finally {
            _garbageCollecting.set(false)
        }
    }

    /**
     * Holds the version seen by the previous inputRowListGC pass; it is reset to -1 after a drop,
     * so the next pass only records a version.
     */
    @Volatile
    private var _lastGcChangeVersion: Long = -1


    private fun inputRowListGC(metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        // 空白或版本有变化时，不进行回收

        if (_inputRowList == null) {
            return
        }

        // A pass that sees a new version only records it, and the drop happens on a later pass
        // only if nothing changed in between. For example, if the version is 7 on one pass and
        // still 7 on the next, the list is dropped; if it is 8, then 8 is recorded and the code
        // waits.
        var changeVersion = changeVersionManager.changeVersion
        if (_lastGcChangeVersion != changeVersion) {
            _lastGcChangeVersion = changeVersion
            return
        }


        // Takes the metadata read lock, then the data read lock, then the monitor, so the drop
        // waits for any holder of the matching write locks and never races with inputRowList
        // creation.
        metadataLock.enterRead {
            dataLock.readLock.use {
                synchronized(this) {
                    if (!_isClosed) {
                        val inputRowList = _inputRowList

                        // Read again under the locks, because the version may have moved since the
                        // unlocked check.
                        changeVersion = this@CubeResourcePool.changeVersion
                        if (_lastGcChangeVersion == changeVersion && inputRowList != null) {
                            _inputRowList = null
                            _lastGcChangeVersion = -1
                            inputRowList.close()
                            // The mutable maps are closed together with the row list; the next
                            // access rebuilds both on demand.
                            closeMutableFixedNumberMaps();
                        } else {
                            _lastGcChangeVersion = changeVersion
                        }
                    }
                }
            }
        }

    }

    @Volatile
    private var _isClosed = false

    /**
     * Repeated calls do nothing: the unlocked check returns early, and the flag is checked again
     * inside the monitor.
     */
    fun close() {
        if (_isClosed) {
            return
        }
        synchronized(this) {
            if (!_isClosed) {
                // Set first, so getters that check _isClosed refuse new work while the resources
                // are being released.
                _isClosed = true
                val inputRowList = _inputRowList
                inputRowList?.close()
                _inputRowList = null
                closeMutableFixedNumberMaps();
                queryBitmapPool.removeAll()
                _measurePool.removeAll()
                _dimensionPool.removeAll()
                _bucketsPool.removeAll()
                entriesPool.removeAll()
                _fixedNumberMapPool.removeAll()
            }
        }
    }

    /**
     * Every pool reads its entry tag from here, so all of them share one notion of staleness.
     */
    private val changeVersion: Long
        get() = changeVersionManager.changeVersion
}
