/*
 * Base contract for metadata collections that can be addressed by position or by name, and that
 * iterate by position from 0 up to count.
 */
package kd.bos.olapServer.metadata

abstract class MetadataCollection<E> : Iterable<E> {
    abstract val count: Int
    override fun iterator(): Iterator<E> {
        return MetadataCollectionIterator(this)
    }
    abstract operator fun get(index: Int): E

    abstract fun tryGet(name:String):E?
    abstract operator fun get(name:String):E
    abstract operator fun contains(name:String): Boolean

    private class MetadataCollectionIterator<E>(private val coll: MetadataCollection<E>): Iterator<E> {
        private var index:Int = 0;
        /**
         * count is read on every step, so the iterator follows the collection's current size
         * rather than a snapshot.
         */
        override fun hasNext() = index < coll.count

        override fun next():E {
            val result = coll[index]
            ++index
            return result
        }
    }
}
