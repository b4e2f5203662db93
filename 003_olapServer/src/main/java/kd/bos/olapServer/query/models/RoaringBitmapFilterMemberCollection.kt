/*
 * Holds a mutable set of metadata members as a RoaringBitmap of each member's position, and uses
 * the MemberCollection to turn positions back into Member objects during iteration. Every mutator
 * checks the frozen flag first and throws once freeze() has been called. Bulk operations run as
 * direct bitmap or, andNot and and when the argument is another instance of this class, and
 * element by element otherwise. Cloning a frozen instance returns that same object, while an
 * unfrozen clone copies the bitmap.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import org.roaringbitmap.RoaringBitmap

class RoaringBitmapFilterMemberCollection private constructor(
    private val _bitSet: RoaringBitmap,
    private val members: MemberCollection,
    private var _isFrozen: Boolean) : MutableCollection<Member>, ICloneable<RoaringBitmapFilterMemberCollection> {
    /**
     * Starts empty and unfrozen, with bits indexing members by their position in the given
     * collection.
     */
    constructor(members: MemberCollection) : this(RoaringBitmap(), members, false)

    /**
     * Counts the set bits, which is the number of members held.
     */
    override val size: Int
        get() = _bitSet.cardinality

    /**
     * The bit index is the member's position, so iteration needs members[position] to give back
     * that same member.
     */
    private fun memberToIndex(element: Member): Int = element.position


    override fun contains(element: Member): Boolean {
        return _bitSet.contains(memberToIndex(element))
    }

    override fun containsAll(elements: Collection<Member>): Boolean {
        // When both sides are bitmaps, one subset test replaces a lookup per element.
        if (elements is RoaringBitmapFilterMemberCollection) {
            return this._bitSet.contains(elements._bitSet)
        }

        return elements.all { _bitSet.contains(memberToIndex(it)) }
    }

    override fun isEmpty(): Boolean = this._bitSet.isEmpty

    override fun add(element: Member): Boolean {
        checkIsFrozen()
        this._bitSet.add(memberToIndex(element))
        return true
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        // Merges both bitmaps in one pass; for example, {1,3} or {3,5} gives {1,3,5}.
        if (elements is RoaringBitmapFilterMemberCollection) {
            this._bitSet.or(elements._bitSet)
        } else {
            elements.forEach {
                this._bitSet.add(memberToIndex(it))
            }
        }

        return true
    }

    override fun clear() {
        checkIsFrozen()
        this._bitSet.clear()
    }

    /**
     * Freezing is one-way, since nothing resets the flag; cloneWithoutFrozen gives an editable
     * copy.
     */
    fun freeze() {
        if (!_isFrozen) {
            this._isFrozen = true
        }
    }

    fun isFrozen(): Boolean = this._isFrozen

    /**
     * Each mutator calls this before changing any bit, so a frozen instance throws
     * IllegalArgumentException and stays unchanged.
     */
    private fun checkIsFrozen() {
        if (isFrozen()) {
            throw IllegalArgumentException("$this is isFrozen.")
        }
    }

    override fun clone(): RoaringBitmapFilterMemberCollection {
        return this.clone(isFrozen())
    }

    fun cloneWithoutFrozen(): RoaringBitmapFilterMemberCollection {
        return this.clone(false)
    }

    /**
     * With true, this requires that the instance is already frozen and returns it. With false, it
     * copies the bitmap but shares the members collection.
     */
    private fun clone(newFilterIsFrozen: Boolean): RoaringBitmapFilterMemberCollection {
        return if (newFilterIsFrozen) {
            require(isFrozen()) { "Failed requirement." }
            this
        } else {
            RoaringBitmapFilterMemberCollection(
                _bitSet.clone(), members, false)
        }
    }


    override fun iterator(): MutableIterator<Member> = Itr(this._bitSet, this.members)

    override fun remove(element: Member): Boolean {
        checkIsFrozen()
        this._bitSet.remove(memberToIndex(element))
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            // andNot clears every bit that is set in the other bitmap; for example, {1,3,5} minus
            // {3} gives {1,5}.
            this._bitSet.andNot(elements._bitSet)
        } else {
            elements.forEach {
                this._bitSet.remove(memberToIndex(it))
            }
        }

        return true
    }

    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            this._bitSet.and(elements._bitSet)
        } else {
            // Builds a temporary bitmap so that a plain collection also goes through a single
            // intersection.
            val other = RoaringBitmap()
            elements.forEach { other.add(memberToIndex(it)) }
            this._bitSet.and(other)
        }
        return true
    }

    override fun toString(): String {
        // The initial capacity assumes about one character per member plus the braces; the builder
        // grows as needed.
        val b = StringBuilder(_bitSet.cardinality + 2)
        b.append('{')
        forEach {
            // A length above 1 means a name already follows '{', so a separator is needed first.
            if (b.length > 1) {
                b.append(",")
            }
            b.append(it.name)
        }
        b.append('}')
        return b.toString()
    }


    /**
     * Walks the set bits in ascending order, so members come out ordered by position.
     */
    private class Itr(bitSet: RoaringBitmap, private val members: MemberCollection) : MutableIterator<Member> {
        private val proxy = bitSet.intIterator

        override fun hasNext(): Boolean = proxy.hasNext()
        override fun next(): Member {
            val i = proxy.next()
            // Turns the bit index back into its Member.
            return members[i]
        }

        override fun remove() {
            throw NotSupportedException()
        }

    }
}
