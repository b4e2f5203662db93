/*
 * Collects items from many producer threads into a bounded, lock-free chain that a consumer drains
 * in one step. push links a new node in front of _head with a compare-and-swap and then increments
 * _size. popTo swaps _head to null, taking the whole chain at once, and addToList copies it out
 * and lowers _size by the number of nodes taken. Both loops retry after a lost race, spinning
 * freely for the first 200 attempts and then calling SpinWait.spinOnce each round.
 */
package kd.bos.olapServer.collections

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

internal class LockFreeQueue<T>(
    val blockSize: Int = 512,
    val allowDiscard: Boolean = false
) {
    init {
        require(blockSize in 1..Int.MAX_VALUE)
    }

    @Volatile
    private var _head: Node<T>? = null
    private val _size = AtomicInteger()

    private class Node<T>(var next: Node<T>?, val value: T)

    companion object {
        // Field offsets used for the compare-and-swap operations below
        private val valueOffset = Bits.unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))
        private val headOffset = Bits.unsafe.objectFieldOffset(LockFreeQueue::class.java.getDeclaredField("_head"))
    }


    fun push(item: T) {
        val node = Node<T>(null, item)
        var spin: SpinWait? = null
        var spinCount = 0
        while (true) {
            // Once _size has reached blockSize, push either drops the item when allowDiscard is
            // set or keeps looping until a popTo lowers _size.
            if (_size.get() < blockSize) {
                val head = _head
                node.next = head
                if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, node)) {
                    _size.incrementAndGet()
                    break
                }
            } else if (allowDiscard) {
                break
            }
            if (spin == null) {
                if (++spinCount > 200) {
                    spin = SpinWait()
                }
            } else {
                spin.spinOnce()
            }
        }
    }

    fun popTo(items: MutableList<T>) {
        var spin: SpinWait? = null
        var spinCount = 0
        while (true) {
            val head = _head
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, null)) {
                // Items come out newest first, because each push puts its node at the head of the
                // chain.
                addToList(head, items)
                break
            }
            if (spin == null) {
                if (++spinCount > 200) {
                    spin = SpinWait()
                }
            } else {
                spin.spinOnce()
            }
        }
    }

    private fun addToList(node: Node<T>?, items: MutableList<T>) {
        var removeSize = 0
        var n = node
        while (n != null) {
            items.add(n.value)
            --removeSize
            n = n.next
        }
        if (removeSize < 0) {
            _size.addAndGet(removeSize)
        }
    }

    fun isEmpty(): Boolean = _head == null
}
