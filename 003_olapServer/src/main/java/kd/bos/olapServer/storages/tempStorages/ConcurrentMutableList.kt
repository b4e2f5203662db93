/*
 * Spreads items from many writers across a fixed array of containers, each backed by a list that
 * is created lazily. A writer routes each item through saveToFunc into a per-container buffer. It
 * hands that buffer to the container once it holds 128 items or when flush is called. A container
 * appends directly if it wins a compare-and-set flag, draining queued batches before and after;
 * otherwise the batch is queued for the next thread that holds the flag. The outer flush drains
 * leftover queues after writers stop, and close closes any lists that are Closeable.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.NotSupportedException

class ConcurrentMutableList<TList : IMutableList<E>, E>(
        containerSize: Int,
        listCreator : () -> TList,
        private val saveToFunc : IGetIndexFunction<in E>
) : Closeable {

    companion object {
        private const val Default_Buffer_Size = 128;
    }

    private val _containers : Array<ContainerUnit>;

    init {
        _containers = Array(containerSize){ i ->
            ContainerUnit(listCreator)
        };
    }

    /**
     * Claims container indices from the shared counter so several callers can split the containers
     * between them. Containers whose list was never created are skipped, and null is returned past
     * the end.
     */
    fun getCreatedList(index : AtomicInteger): TList? {
        while (true) {
            val i = index.getAndIncrement();
            if (i < 0 || i >= _containers.size) {
                return null;
            }

            val list = _containers[i].getCreatedList();
            if (list != null) {
                return list;
            }
        }
    }

    fun getCreatedListIterator(): Iterable<Pair<Int,TList>> {
        val result = mutableListOf<Pair<Int,TList>>();
        for(i in 0 until _containers.size) {
            val list = _containers[i].getCreatedList();
            if (list != null) {
                result.add(Pair(i,list));
            }
        }
        return result;
    }

    fun createWriter() : Writer {
        return Writer();
    }

    inner class Writer{
        private val _buffer : Array<MutableList<E>>;
        init {
            _buffer = Array<MutableList<E>>(_containers.size) { i-> arrayListOf() }
        }

        fun add(item : E){
            // The index must lie in 0 until containerSize, or the buffer lookup throws.
            val containerIndex = saveToFunc(item)
            var buffer = _buffer[containerIndex];
            if (buffer.size >= Default_Buffer_Size) {
                buffer = flush(containerIndex);
            }
            buffer.add(item);
        }

        fun flush() {
            for(i in 0 until _buffer.size) {
                flush(i);
            }
        }

        private fun flush(containerIndex : Int) : MutableList<E> {
            var currentBuffer = _buffer[containerIndex];
            if (currentBuffer.size > 0)
            {
                // A returned buffer was consumed and can be reused; null means it was queued and is still referenced.
                val buffer2 = _containers[containerIndex].addItems(currentBuffer);
                val result = buffer2?.let{ b -> b.clear(); buffer2 } ?: mutableListOf();
                _buffer[containerIndex] = result;
                currentBuffer = result;
            }
            return currentBuffer;
        }
    }

    private inner class ContainerUnit(private var listCreator : () -> TList) : Closeable {
        private val _lock = AtomicBoolean();
        private val _queue = ConcurrentLinkedQueue<Iterable<E>>();
        @Volatile
        private var _list : TList? = null;

        private fun nullListCreator() : TList
        {
            throw NotSupportedException()
        }

        private fun getOrCreateList() : IMutableList<E>{
            var l = _list;
            if (l == null) {
                l = listCreator();
                // This is called only while holding the flag, and swapping in a creator that
                // throws means the list is created at most once per container.
                listCreator = this::nullListCreator;
                _list = l;
            }
            return l;
        }

        fun getCreatedList(): TList? {
            return _list;
        }

        fun <T : Iterable<E>> addItems(items : T): T?
        {
            // Only one thread appends at a time; a losing thread queues its batch and returns null
            // at once.
            if (_lock.compareAndSet(false, true))
            {
                try {
                    val list = getOrCreateList();
                    this.flushCore(list);
                    for (item in items) {
                        list.add(item);
                    }
                    // A second drain picks up batches queued by threads that lost the flag while
                    // this one was appending.
                    this.flushCore(list);
                    return items
                } finally {
                    _lock.set(false);
                }
            }

            _queue.offer(items);
            return null;
        }

        private fun flushCore(list : IMutableList<E>) {
            var otherItems = _queue.poll();
            while (otherItems != null) {
                for (item in otherItems) {
                    list.add(item);
                }

                otherItems = _queue.poll();
            }
        }

        fun flush() {
            if (!_queue.isEmpty()) {
                val tryLock = _lock.compareAndSet(false, true);
                // Requires that no writer holds the flag, so call this only after all writers have
                // flushed.
                require(tryLock);

                this.flushCore(getOrCreateList());
            }
        }

        override fun close() {
            (_list as? Closeable)?.close();
        }
    }

    fun flush(){
        for (container in _containers) {
            container.flush();
        }
    }

    override fun close() {
        for (container in _containers) {
            container.close()
        }
    }
}
