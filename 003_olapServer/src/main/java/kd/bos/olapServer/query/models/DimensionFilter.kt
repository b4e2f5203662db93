/*
 * Filters keys by a single dimension. match reads the member index stored at the dimension's
 * position in the key, looks that member up, and tests it against a set of chosen members. The set
 * is bit-backed and its type depends on the dimension's size. freeze passes down to the set. A
 * frozen clone shares the set, while cloneWithoutFrozen copies it. The In helpers create a filter
 * and fill it in one call.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DimensionFilter : Filter, ICloneable<DimensionFilter> {
    val dimension: Dimension

    val members: MutableCollection<Member>

    private constructor(
        dimension: Dimension,
        memberCollection: MutableCollection<Member>,
        isFrozen: Boolean
    ) : super(isFrozen) {
        this.dimension = dimension
        this.members = memberCollection
    }

    /**
     * A dimension with 100 members gets a BitSetFilterMemberCollection; one with 5000 gets a
     * RoaringBitmapFilterMemberCollection.
     */
    constructor(dimension: Dimension) : this(
        dimension,
        (if (dimension.members.count < 4096) BitSetFilterMemberCollection(dimension.members) else RoaringBitmapFilterMemberCollection(
            dimension.members
        )),
        false
    )

    override val hasChildren: Boolean
        get() = false

    /**
     * A leaf filter: callers must check hasChildren before reading children, or this throws.
     */
    override val children: Iterator<Filter>
        get() {
            throw NotSupportedException()
        }

    override fun freeze() {
        super.freeze()
        if (members is BitSetFilterMemberCollection) {
            members.freeze()
        } else if (members is RoaringBitmapFilterMemberCollection) {
            members.freeze()
        } else {
            throw NotSupportedException()
        }
    }

    public override fun clone(): DimensionFilter {
        return clone(isFrozen)
    }

    fun cloneWithoutFrozen(): DimensionFilter {
        return clone(false)
    }

    /**
     * Sharing the member set is possible here because a frozen set rejects every change.
     */
    private fun clone(newFilterIsFrozen: Boolean): DimensionFilter {
        if (newFilterIsFrozen) {
            require(this.isFrozen)
            return DimensionFilter(dimension, members, true)
        } else {
            val newMembers: MutableCollection<Member> =
                if (members is BitSetFilterMemberCollection) members.cloneWithoutFrozen() else if (members is RoaringBitmapFilterMemberCollection) members.cloneWithoutFrozen() else throw NotSupportedException()
            return DimensionFilter(dimension, newMembers, false)
        }
    }

    override fun toString(): String {
        // Prints, for example, Region in [East, West].
        return ("${dimension.name} in [${toTypedArray().joinToString { it.name }}]")
    }

    override fun match(key: IDimensionKeys): Boolean {
        // The key holds an index into dimension.members at this dimension's position, not the
        // Member itself.
        val member: Member = dimension.members[key[dimension.position]]
        val isMatched: Boolean = members.contains(member)
        return isMatched
    }

    fun toTypedArray(): Array<Member> {
        return members.toTypedArray()
    }

    //获取可选维值的唯一成员
    fun onlyOneMember(): Member? {
        // Returns null both when the set is empty and when it has two or more members, and never
        // steps past the second member.
        val itr = members.iterator()
        if (itr.hasNext()) {
            val first = itr.next()
            if (!itr.hasNext()) {   //只有一个成员，此处代表唯一成员
                return first
            }
        }
        return null

    }
}

fun In(dimension: Dimension, vararg members: Member): DimensionFilter {
    val filter = DimensionFilter(dimension)
    filter.members.addAll(members)
    return filter
}

/**
 * When exactly one member is passed, Kotlin picks this overload over the vararg one.
 */
fun In(dimension: Dimension, firstMember: Member): DimensionFilter {
    val filter = DimensionFilter(dimension)
    filter.members.add(firstMember)
    return filter
}
