/*
 * Object pool whose entries carry the change version they were built at, so a reused entry is
 * cloned into a fresh one when the version has moved on. Values must implement ICloneable to be
 * pooled, while values annotated NotSupportPool are closed on release instead. Released entries
 * get a release time, and gc closes those idle longer than resourceTimeout seconds.
 */
package kd.bos.olapServer.storages.pools

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException

abstract class PoolWithVersion<TKey, TValue, TEntry : PoolEntry<out TKey, out TValue>> : ObjectPool<TKey, TEntry>() {
    override fun createObject(key: TKey): TEntry {
        return createEntry(key, createValue(key), getChangeVersion())
    }

    protected abstract fun createValue(key: TKey): TValue

    protected abstract fun getChangeVersion(): Long

    protected abstract fun createEntry(key: TKey, value: TValue, changeVersion: Long): TEntry

    /**
     * An entry from the current version is returned as is; otherwise its value is cloned and
     * wrapped in a new entry at the current version. A clone whose class differs from the
     * original's is rejected, because that means clone was not overridden.
     */
    override fun reuse(entry: TEntry): TEntry {
        val changeVersionNow = getChangeVersion()
        if (changeVersionNow != entry.changeVersion) {
            @Suppress("UNCHECKED_CAST")
            val cloneable = entry.value as? ICloneable<TValue>
            if (cloneable != null) {
                val v = cloneable.clone()
                if (v != null) {
                    entry.value ?: throw NullPointerException()
                    if (v!!::class != entry.value!!::class) {
                        throw NotSupportedException("${entry.value} clone() not override.")
                    }
                    return createEntry(entry.key, v, changeVersionNow)
                }
            }
            throw NotSupportedException("${entry.value} not support ICloneable.")
        }
        return entry
    }

    fun release(entry: TEntry) {
        release(entry.key, entry)
    }

    /**
     * Only ICloneable values go back into the pool, since reuse depends on cloning; any other
     * value lacking NotSupportPool raises an error.
     */
    override fun release(key: TKey, obj: TEntry) {
        @Suppress("UNCHECKED_CAST")
        obj.value as Any
        if (obj.value is ICloneable<*>) {
            obj.releaseTime = System.nanoTime()
            super.release(key, obj)
        } else {
            // 针对用户自定义的，不需要进行池化的对象，可以给他们增加一个NotSupportPool特性，直接不回收
            if (obj.value.javaClass.getAnnotation(NotSupportPool::class.java) == null) {
                throw NotSupportedException("请实现ICloneable接口")
            }
            // 这部分对象不做池化，无法回收资源, 直接销毁
            closeObj(key, obj)
        }
    }

    /**
     * Closing an entry closes its value when that value is Closeable; other values are just
     * dropped.
     */
    override fun closeObj(key: TKey, obj: TEntry) {
        @Suppress("UNCHECKED_CAST")
        (obj.value as? Closeable)?.close()
    }

    private val _garbageCollecting = AtomicBoolean()

    fun gc() {
        // The flag lets one gc run at a time; a concurrent call returns at once without scanning.
        if (_garbageCollecting.compareAndSet(false, true)) {
            try {
                // Cut-off in nanoseconds: a timeout of 60 gives now minus 60,000,000,000, and
                // entries released before that are closed.
                val min = System.nanoTime() - resourceTimeout * 1000000000L
                scan { i -> i.releaseTime < min }
            } finally {
                _garbageCollecting.set(false)
            }
        }
    }
}
