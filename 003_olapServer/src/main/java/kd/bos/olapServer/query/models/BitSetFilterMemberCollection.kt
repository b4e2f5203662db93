/*
 * Keeps a mutable set of members as bits in a BitSetEx, using each member's position as its bit
 * index and the MemberCollection to turn set bits back into members. When the other operand is
 * also a BitSetFilterMemberCollection, set operations work on whole bitsets with or, and and
 * andNot; otherwise they loop member by member. After freeze, every mutator fails through
 * checkIsFrozen. A frozen clone returns the same instance, while cloneWithoutFrozen copies the
 * bits into a new, editable instance.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.collections.BitSetEx
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection

class BitSetFilterMemberCollection : MutableCollection<Member>, ICloneable<BitSetFilterMemberCollection> {
    //此处的bitset，源码中用的自定义的，非java.util
    private val _bitSet: BitSetEx
    private val members: MemberCollection
    /**
     * Once true it stays true: only freeze and the private constructor assign it.
     */
    var isFrozen = false
        get() = field
        private set

    private constructor(members: MemberCollection, bitSet: BitSetEx, isFrozen: Boolean) {
        this._bitSet = bitSet
        this.members = members
        this.isFrozen = isFrozen
    }

    constructor(members: MemberCollection) : this(members, BitSetEx(), false)

    /**
     * The iterator reads members[i] for a set bit i, so positions must index into the same members
     * collection.
     */
    private fun memberToIndex(element: Member): Int {
        return element.position
    }

    override fun contains(element: Member): Boolean {
        return _bitSet[memberToIndex(element)]
    }

    override fun containsAll(elements: Collection<Member>): Boolean {
        // Compares whole bitsets directly instead of looking up each member one at a time.
        if (elements is BitSetFilterMemberCollection) {
            return _bitSet.containsAll(elements._bitSet)
        } else {
            for (m in elements) {
                if (!_bitSet[memberToIndex(m)]) {
                    return false
                }
            }
        }
        return true
    }

    override val size: Int
        get() = _bitSet.cardinality

    override fun isEmpty(): Boolean {
        return _bitSet.isEmpty
    }

    /**
     * Returns true even when the bit was already set, so the result does not show whether the
     * member was new.
     */
    override fun add(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.set(memberToIndex(element))
        return true
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is BitSetFilterMemberCollection) {
            _bitSet.or(elements._bitSet)
        } else {
            for (m in elements) {
                _bitSet.set(memberToIndex(m))
            }
        }
        return true
    }

    override fun clear() {
        checkIsFrozen()
        _bitSet.clear()
    }

    override fun iterator(): MutableIterator<Member> {
        return Itr(_bitSet, members)
    }

    private class Itr(private val bitSet: BitSetEx, private val members: MemberCollection) :
        MutableIterator<Member> {

        /**
         * Bit index where the next search starts; next moves it past the bit it returns.
         */
        private var i = 0
        override fun hasNext(): Boolean {
            // Does not advance i, so calling it several times in a row is harmless.
            return bitSet.nextSetBit(i) >= 0
        }

        override fun next(): Member {
            i = bitSet.nextSetBit(i)
            // Calling next with no set bits left fails here with IllegalArgumentException.
            require(i >= 0)
            // With bits {2,5}: the first call finds 2, returns members[2] and sets i to 3; the
            // second finds 5 and sets i to 6; then hasNext sees -1.
            return members[i++]
        }

        override fun remove() {
            throw NotSupportedException()
        }
    }

    override fun remove(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.clear(memberToIndex(element))
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is BitSetFilterMemberCollection) {
            _bitSet.andNot(elements._bitSet)
        } else {
            for (m in elements) {
                _bitSet.clear(memberToIndex(m))
            }
        }
        return true
    }

    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is BitSetFilterMemberCollection) {
            _bitSet.and(elements._bitSet)
        } else {
            // Visits only set bits and clears those whose member is absent from elements; clearing
            // bit i does not affect the search from i + 1.
            var i: Int = _bitSet.nextSetBit(0)
            while (i >= 0) {
                if (!elements.contains(members[i])) {
                    _bitSet.clear(i)
                }
                i = _bitSet.nextSetBit(i + 1)
            }
        }
        return true
    }

    fun freeze() {
        if (!isFrozen) {
            isFrozen = true
        }
    }

    private fun checkIsFrozen() {
        // Throws IllegalArgumentException naming this collection, which prints as its member list.
        require(!this.isFrozen) { "$this is isFrozen." }
    }

    public override fun clone(): BitSetFilterMemberCollection {
        return clone(isFrozen)
    }

    fun cloneWithoutFrozen(): BitSetFilterMemberCollection {
        return clone(false)
    }

    /**
     * A frozen set cannot change, so it is returned as is; an unfrozen copy gets its own bitset,
     * so edits to it never reach the original.
     */
    private fun clone(newFilterIsFrozen: Boolean): BitSetFilterMemberCollection {
        if (newFilterIsFrozen) {
            require(this.isFrozen)
            return this
        } else {
            return BitSetFilterMemberCollection(members, _bitSet.clone(), false)
        }
    }

    override fun toString(): String {
        // The starting capacity allows for the braces plus one character per member; the builder
        // grows as names are added.
        val b: StringBuilder = StringBuilder((_bitSet.cardinality + 2))
        b.append('{')
        for (member in this) {
            // A length above 1 means at least one name follows '{', so a comma goes first, giving
            // for example {a,b}.
            if (b.length > 1) {
                b.append(",")
            }
            b.append(member.name)
        }
        b.append('}')
        return b.toString()
    }
}
