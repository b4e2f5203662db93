/*
 * Keeps a stack of idle objects per key so callers can borrow with get and hand back with release
 * instead of building new ones each time. get pops an idle object and passes it through reuse, and
 * falls back to createObject when none is idle. release pushes the object back unless the key's
 * stack is full, in which case the object is closed. removeAll and scan drain or prune the stacks,
 * closing each object they drop.
 */
package kd.bos.olapServer.storages.pools

import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer.collections.LockFreeStack
import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool

abstract class ObjectPool<K, V> {
    private val _itemsDict = ConcurrentHashMap<K, LockFreeStack<V>>()

    open fun get(key: K): V {
        val stack = _itemsDict[key]
        if (stack != null) {
            val result = stack.tryPop()
            if (result != null) {
                return reuse(result)
            }
        }
        return createObject(key)
    }

    protected abstract fun createObject(key: K): V

    protected open fun reuse(value: V): V {
        return value
    }

    /**
     * Cap on idle objects per key; with 8 processors a key holds at most 792 before release starts
     * closing extras.
     */
    protected open val maxObjectCount: Int
        get() = availableProcessors * 99

    open fun release(key: K, obj: V) {
        val stack = _itemsDict.getOrPut(key) { LockFreeStack() }

        if (stack.size < maxObjectCount) {
            stack.push(obj)
        } else {
            closeObj(key, obj)
        }
    }

    protected abstract fun closeObj(key: K, obj: V)

    fun removeAll() {
        _itemsDict.forEach { key, stack ->
            var item = stack.tryPop()
            while (item != null) {
                closeObj(key, item)
                item = stack.tryPop()
            }
        }
    }

    /**
     * Closes every object removeFun selects through the stack's gc, then drops keys whose stacks
     * ended up empty.
     */
    protected fun scan(removeFun: (V) -> Boolean) {
        val removeKeys = mutableListOf<K>()
        _itemsDict.forEach { key, stack ->
            stack.gc(removeFun, { v -> closeObj(key, v) })
            if (stack.isEmpty()) {
                removeKeys.add(key)
            }
        }
        for (key in removeKeys) {
            // A release may push onto a stack after its emptiness check; such items are moved into
            // a fresh stack for the key so they stay pooled.
            val removedItems = _itemsDict.remove(key)
            // 可能有并发问题，重新将有引用的对象添加到容器里(极少出现)
            if (removedItems != null && !removedItems.isEmpty()) {
                val stack = _itemsDict.getOrPut(key) { LockFreeStack() }

                var item = removedItems.tryPop()
                while (item != null) {
                    stack.push(item)
                    item = removedItems.tryPop()
                }
            }
        }
    }

    companion object {
        /**
         * Shared idle timeout in seconds, which PoolWithVersion.gc converts to nanoseconds.
         */
        var resourceTimeout = ByteBufferResourcePool.resourceTimeout
    }
}
