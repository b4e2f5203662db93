/*
 * Presents a mutable list of XObject as a MutableCollection of typed views. Reads (get and
 * iteration) build a view from the stored object through viewCreator. Writes and lookups (add,
 * addAll, remove, contains) unwrap each view to its x. Size, clear and emptiness delegate to
 * items, and containsAll, removeAll and retainAll throw NotSupportedException.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.common.NotSupportedException

open class XObjectViewList<V : IXObjectView>(
        protected val items: XObjectList,
        protected val viewCreator: (XObject) -> V
) : MutableCollection<V> {

    override fun addAll(elements: Collection<V>): Boolean {
        // Unwraps every view to its x before passing the whole batch to items.addAll.
        return items.addAll(elements.map { it.x })
    }

    /**
     * Calls viewCreator on every access, so no view is stored by this list.
     */
    operator fun get(index: Int): V = viewCreator(items[index])

    override val size: Int
        get() {
            return this.items.size
        }

    override fun clear() {
        this.items.clear()
    }

    override fun containsAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    override fun add(element: V): Boolean {
        return this.items.add(element.x)
    }

    override fun contains(element: V): Boolean {
        return this.items.contains(element.x)
    }

    override fun isEmpty(): Boolean = this.items.isEmpty()

    override fun iterator(): MutableIterator<V> = Itr(this.items.iterator())

    override fun remove(element: V): Boolean {
        return this.items.remove(element.x)
    }

    override fun removeAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    override fun retainAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    private inner class Itr(
            private val source: MutableIterator<XObject>
    ) : MutableIterator<V> {

        override fun hasNext(): Boolean = source.hasNext()

        /**
         * The view is created lazily, one element at a time, as iteration advances.
         */
        override fun next(): V {
            val result = source.next()
            return viewCreator(result)
        }

        /**
         * Removes the current XObject from items itself, which shrinks size.
         */
        override fun remove() = source.remove()
    }

    companion object {
        // Exposes the underlying object list of a view list
        fun __getXObjectList(viewList: XObjectViewList<out IXObjectView>): XObjectList {
            return viewList.items
        }
    }
}
