/*
 * Gives one task cached access to dimension lists, measure lists and query bitmaps, borrowing each
 * from the cube's pools on first request and returning them all on close. Each kind goes through
 * its own ResourceContainer, which keeps borrowed entries in a plain map so that repeat requests
 * within the task return the same value. close takes effect only once, releasing bitmaps first,
 * then dimension lists, then measure lists.
 */
package kd.bos.olapServer.storages.pools

import java.io.Closeable
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey
import kd.bos.olapServer.storages.CubeResourcePool

/**
 * 读取过程中共享的资源
 */
open class TaskResourceContainer(parentPool: CubeResourcePool) : Closeable {
    private val _dimensionLists = ResourceContainer(parentPool.dimensionPool)
    private val _measureLists = ResourceContainer(parentPool.measurePool)
    /**
     * The bitmap pool is cast to the concrete versioned pool type that ResourceContainer requires.
     */
    private val _queryBitmaps = ResourceContainer(parentPool.queryBitmapPool as PoolWithVersion<DimensionMemberKey, IQueryBitmap, QueryBitmapEntry>)
    private val _isClosed = AtomicBoolean()

    fun getDimensionList(dimension: Dimension): IImmutableListInt {
        return _dimensionLists.getResource(dimension)
    }

    fun getMeasureList(measure: Measure): IImmutableList<Any> {
        return _measureLists.getResource(measure)
    }

    fun getQueryBitmap(dimension: Dimension, member: Member): IQueryBitmap {
        return _queryBitmaps.getResource(DimensionMemberKey(dimension, member))
    }

    override fun close() {
        if (_isClosed.compareAndSet(false, true)) {
            _queryBitmaps.close()
            _dimensionLists.close()
            _measureLists.close()
        }
    }

    protected class ResourceContainer<K, V, EntryV : PoolEntry<out K, out V>>(
            private val parentPool: PoolWithVersion<K, V, EntryV>
    ) : Closeable {

        /**
         * Created on first request and not synchronized.
         */
        private var _resources: HashMap<K, EntryV>? = null

        /**
         * Looks the key up in the local map, and on a miss borrows an entry from the parent pool
         * and keeps it, so each key is borrowed at most once until close.
         */
        fun getResource(key: K): V {
            var resources = _resources
            if (resources == null) {
                resources = hashMapOf()
                _resources = resources
            }
            var result = resources[key]
            if (result == null) {
                result = parentPool.get(key)
                resources[key] = result
            }
            @Suppress("UNCHECKED_CAST")
            return result.value
        }

        /**
         * Releases every borrowed entry back to its pool and clears the map, so later requests
         * borrow afresh; does nothing if no resource was ever requested.
         */
        override fun close() {
            _resources?.run {
                forEach {
                    parentPool.release(it.value)
                }
                clear()
            }
        }
    }
}
