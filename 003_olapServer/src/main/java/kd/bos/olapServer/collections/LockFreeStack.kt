/*
 * Keeps a lock-free stack in which removal and disposal can race: a value counts as present only
 * while its node's value is non-null, and whichever caller nulls it with a compare-and-swap owns
 * it. push and tryPop move _head by compare-and-swap. gc clears chosen values in place without
 * unlinking their nodes, so tryPop, forEach and size skip nodes whose value is already null.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

internal class LockFreeStack<T> {
    @Volatile
    private var _head: Node<T>? = null

    private class Node<T>(
        var next: Node<T>?,
        @Volatile var value: T?)

    companion object {
        // Field offsets used for the compare-and-swap operations below
        private val valueOffset = Bits.unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))
        private val headOffset = Bits.unsafe.objectFieldOffset(LockFreeStack::class.java.getDeclaredField("_head"))
    }

    fun push(item: T) {
        val node = Node(null, item)
        var spin: SpinWait? = null
        var spinCount = 0
        while (true) {
            val head = _head
            node.next = head
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, node)){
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

    fun tryPop(): T? {
        var spin: SpinWait? = null
        var result: T? = null
        var spinCount = 0
        while (true) {
            val head = _head
            if (head == null) {
                break
            }
            // Unlinking head is not enough; the value must still be claimed. If gc already nulled
            // it, the node is dropped and the loop retries with the new head.
            if (Bits.unsafe.compareAndSwapObject(this, headOffset, head, head.next)) {
                result = head.value
                if (result != null
                    && Bits.unsafe.compareAndSwapObject(head, valueOffset, result, null)) {
                    break
                }
                result = null
                continue
            }
            if (spin == null) {
                if (++spinCount > 200) {
                    spin = SpinWait()
                }
            } else {
                spin.spinOnce()
            }
        }
        return result
    }

    fun gc(condition: (T) -> Boolean, closeFunc: (T) -> Unit) {
        // The snapshot keeps only nodes that held a value at this moment, so nodes pushed
        // afterwards are not visited.
        val closeItems = ArrayList<Node<T>>(size)
        var node = _head
        while (node != null) {
            if (node.value != null) {
                closeItems.add(node)
            }
            node = node.next
        }
        // Walks from the bottom of the stack upward, so the oldest items are tested and closed
        // first.
        for (i in closeItems.size - 1 downTo 0) {
            node = closeItems[i]
            val result = node.value
            if (result != null
                && condition(result)
                && Bits.unsafe.compareAndSwapObject(node, valueOffset, result, null)){
                closeFunc(result)
            }
        }
    }

    fun forEach(action: (T) -> Unit) {
        var node = _head
        while (node != null) {
            val result = node.value
            if (result != null) {
                action(result)
            }
            node = node.next
        }
    }

    val size: Int
        get() {
            var result = 0
            var node = _head
            while (node != null) {
                if (node.value != null) {
                    ++result
                }
                node = node.next
            }
            return result
        }

    /**
     * Checks only _head, so a stack whose nodes were all cleared by gc still reports non-empty
     * until tryPop unlinks them.
     */
    fun isEmpty(): Boolean = _head == null
}
