/*
 * Builds count items in parallel and combines them into one result. Every thread that calls
 * getResult claims indices from a shared atomic counter and builds items until none remain.
 * Whichever thread finishes the last item converts the slots to a typed array, publishes both the
 * items and the result, and signals waiters. The other threads wait on the condition until the
 * result or an error appears. If an item builder throws, that error is recorded and waiting
 * threads fail with IllegalStateException.
 */
package kd.bos.olapServer.storages.tempStorages

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

class ConcurrentArrayBuilder<TItem, TResult>(
        val count: Int,
        private val arrayBuilder: (Array<Any?>) -> Array<TItem>,
        private val itemBuilder: (Int) -> TItem,
        private val resultBuilder: (Array<TItem>) -> TResult) {

    private val _items = arrayOfNulls<Any>(count)
    @Volatile
    private var _itemsNotNulls = arrayBuilder(emptyArray())
    private val _createItemIndex = AtomicInteger()
    private val _finishedItemCount = AtomicInteger()
    private val _statesLock = ReentrantLock()
    private val _finished = _statesLock.newCondition()
    @Volatile
    private var _result: TResult? = null
    @Volatile
    private var _error: Throwable? = null

    /**
     * Returns the result straight away once it is published; otherwise the caller helps build
     * items and then waits.
     */
    fun getResult(): TResult {
        return _result ?: createCore()
    }

    public fun getItems(): Array<TItem> {
        return _itemsNotNulls;
    }

    private fun createCore(): TResult {
        if (_createItemIndex.get() < count) {
            do {
                val continueCreate = this.createItem();
            } while (continueCreate);
        }

        // Wait until whichever thread finishes the last item has published the result.
        _statesLock.withLockInterruptibly {
            var res: TResult?;
            while (true) {
                res = _result
                if (res != null) {
                    return res
                }
                _error?.let { throw IllegalStateException("Item creation failed.", it) }

                // The wait is bounded, and the loop checks the result and the error again after
                // each wakeup or timeout.
                _finished.await(30, TimeUnit.MINUTES);
            }
        }
    }

    private fun createItem(): Boolean {
        var createItemIndex = _createItemIndex.getAndIncrement();
        // An index at or past count means every item has already been claimed by some thread.
        if (createItemIndex >= count) {
            return false;
        }

        val item = try {
            itemBuilder(createItemIndex);
        } catch (e: Throwable) {
            _error = e
            _statesLock.withLock {
                _finished.signalAll();
            }
            throw e
        }
        _items[createItemIndex] = item;
        val finishedCount = _finishedItemCount.incrementAndGet();
        // The atomic increment lets exactly one thread see the count reach count, so the array and
        // the result are built only once.
        if (finishedCount == count) {
            val items = arrayBuilder(_items);
            _itemsNotNulls = items;
            _result = resultBuilder(items);
            _statesLock.withLock {
                _finished.signalAll();
            }
            return false;
        }
        return true;
    }
}

/**
 * Like withLock, but waiting for the lock can be interrupted.
 */
@OptIn(ExperimentalContracts::class)
private inline fun <T> Lock.withLockInterruptibly(action: () -> T): T {
    contract { callsInPlace(action, InvocationKind.EXACTLY_ONCE) }
    lockInterruptibly()
    try {
        return action()
    } finally {
        unlock()
    }
}
