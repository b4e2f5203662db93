/*
 * Holds a fixed array of metadata items and serves lookups by position or by name. The array keeps
 * the order, while a NamedMap filled once at construction answers name lookups and membership
 * tests. Subclasses can override parentName so that a failed name lookup reports the owning
 * object.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.Res

open class ArrayMetadataCollection<E : IMetadataItem>(private val elements: Array<E>)
    : MetadataCollection<E>() {
    private val namedMap = NamedMap<E>(this.elements.size)

    init {
        this.namedMap.addAll(elements)
    }

    override val count: Int
        get() = this.elements.size

    /**
     * An index outside 0 until count throws an index exception that carries the index and the
     * count, instead of the array's own exception.
     */
    override operator fun get(index: Int): E {
        return if (index in 0 until count) {
            this.elements[index]
        } else {
            throw Res.getIndexOutOfBoundsException(
                Res.MetadataCollectionException_2,
                index, this.count)
        }
    }

    override fun tryGet(name: String): E? {
        return this.namedMap.tryGet(name)
    }

    /**
     * Unlike tryGet, a missing name throws. The message includes the owner when parentName is not
     * null.
     */
    override operator fun get(name: String): E {
        val element = this.namedMap.tryGet(name)
        if (element == null) {
            val owner = this.parentName
            throw if (owner == null) {
                Res.getRuntimeException(
                    Res.MetadataCollectionException_3,
                    name)
            } else {
                Res.getRuntimeException(
                    Res.MetadataCollectionException_4,
                    owner, name)
            }
        }
        return element
    }

    protected open val parentName: String?
        get() = null

    override operator fun contains(name: String): Boolean {
        return this.namedMap.contains(name)
    }

    val names: Iterator<String>
        get() = this.elements.map { n: E -> n.name }.iterator()

    override fun toString(): String {
        return "count=" + this.count + ",[" + this.itemsDesc + ']'
    }

    // comma-separated names, cut off with "..." once longer than 100 characters
    private val itemsDesc: String
        private get() {
            val sb = StringBuilder(103)
            for (item in this.names) {
                // Stops before adding a name that would push the text past 100 characters. With 95
                // characters already written and a 10-character name next, 105 exceeds 100, so
                // "..." is appended and the remaining names are dropped.
                if (sb.length + item.length > 100) {
                    sb.append("...")
                    return sb.toString()
                }
                if (sb.isNotEmpty()) sb.append(",")
                sb.append(item)
            }
            return sb.toString()
        }

}
