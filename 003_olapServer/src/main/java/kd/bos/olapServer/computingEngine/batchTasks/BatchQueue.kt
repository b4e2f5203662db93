/*
 * Passes items from several writers to several readers in batches through a bounded blocking
 * queue. Each writer fills its own array, growing from 4 slots up to batchSize, and enqueues it
 * once it is full. An empty batch marks the end. Every writer must be created before any writer
 * calls end, because a writer count of zero triggers the end marker.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

abstract class BatchQueue<E>(private val batchSize: Int = 1024) {
    /**
     * The queue holds at most 1024 batches, and put blocks while it is full, which throttles
     * writers to the pace of the readers.
     */
    private val _queue: ArrayBlockingQueue<BatchArray<E>> = ArrayBlockingQueue<BatchArray<E>>(1024, false)
    private val _writerCount = AtomicInteger()

    internal class BatchArray<E>(val items: Array<E>, val size: Int)

    fun createWriter(): QueueWriter {
        _writerCount.incrementAndGet()
        return QueueWriter()
    }

    fun createReader(): QueueReader {
        return QueueReader()
    }

    abstract fun createArray(size: Int): Array<E>


    inner class QueueWriter {
        private var _array: Array<E>? = null
        private var _size = 0
        // Growth starts from 2 and doubles before each new array is created, so with the default
        // batchSize of 1024 the arrays hold 4, 8, and so on up to 1024 items.
        private var _currentBatchSize = 2

        fun put(item: E) {
            val array = _array ?: reCreate()
            array[_size++] = item

            // A full array is handed to the queue and dropped, so the next put allocates a fresh
            // array and never writes into one a reader may hold.
            if (_size == array.size) {
                putToQueue()
            }
        }

        private fun reCreate(): Array<E> {
            var bs = _currentBatchSize
            if (bs < batchSize) {
                bs *= 2
                if (bs > batchSize) {
                    bs = batchSize
                }
                _currentBatchSize = bs
            }

            val array = createArray(bs)
            require(array.isNotEmpty())

            _size = 0
            _array = array
            return array
        }

        // The last writer to finish enqueues an empty batch as the end marker for readers.
        fun end() {
            if (_size > 0) {
                putToQueue()
            }

            val writerCountNow = _writerCount.decrementAndGet()
            if (writerCountNow == 0) {
                _size = 0
                // The end marker reuses the leftover array, if any, or an empty one; only its size
                // of 0 matters to readers.
                val array = _array ?: createArray(0)
                val ba = BatchArray(array, _size)
                _queue.put(ba)
            }
        }

        private fun putToQueue() {
            val array = _array
            if (array != null) {
                val ba = BatchArray(array, _size)

                _queue.put(ba)
                _array = null
                _size = 0
            }
        }

    }

    inner class QueueReader {

        private var _array: Array<E>? = null
        private var _size = 0
        private var _index = 0

        /**
         * Blocks until an item is available, and returns null once the end marker has been
         * reached.
         */
        fun tryTake(): E? {
            val os = _array ?: getArray()

            if (os != null) {
                val result = os[_index++]
                // After the last item of a batch, the array is released so that the next call
                // takes another batch.
                if (_size == _index) {
                    _array = null
                }
                return result
            }

            return null
        }

        // An empty batch is put back so that other readers also see the end marker.
        private fun getArray(): Array<E>? {
            val ba = _queue.take()
            val array = ba.items
            _array = array
            _size = ba.size
            _index = 0

            if (_size == 0) {
                _array = null
                _queue.put(ba)
                return null
            }
            return array
        }
    }
}
