/*
 * Builds a two-way lookup between fixed numbers and member positions from a UUID sequence.
 * number2PosMap is indexed by fixed number and pos2NumberMap by member position, and add assigns
 * the next fixed number and fills both. Fixed number 0 goes to Member.Null_ID, and later Null_ID
 * entries in the sequence are skipped. clone returns this when the sequence clone is the same
 * object; otherwise it builds a larger map that keeps the old numbers and numbers only the
 * appended UUIDs.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.UUID

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

internal class ImmutablePosition2NumberMap : Closeable, ICloneable<ImmutablePosition2NumberMap>,
    IImmutableFixedNumberMap {

    private val uuidSeq: IImmutableList<UUID>
    private val members: MemberCollection

    constructor(uuidSeq: IImmutableList<UUID>,
                members: MemberCollection,
                oldNumber2PosMap : IntArray? = null,
                oldPos2NumberMap : IntArray? = null)
    {
        this.uuidSeq = uuidSeq
        this.members = members
        val startIndex: Int
        // This branch extends an earlier map. With an old sequence of 2 UUIDs the old array has 3
        // slots, so reading starts at sequence index 2 and the next fixed number is 3. A new
        // sequence of 4 then gives a 5-slot array, with fixed numbers 3 and 4 for the two appended
        // entries.
        if (oldNumber2PosMap != null) {
            number2PosMap = oldNumber2PosMap.copyOf(uuidSeq.count + 1)
            startIndex = oldNumber2PosMap.size - 1
            fixedNumber = oldNumber2PosMap.size
            // warning: changed maps.
            pos2NumberMap = oldPos2NumberMap!!
        }
        else {
            fixedNumber = 0
            number2PosMap = IntArray(uuidSeq.count + 1){ -1 }
            pos2NumberMap = IntArray(members.count){ -1 }

            add(Member.Null_ID)
            startIndex = 0
        }

        for (index in startIndex until uuidSeq.count){
            val id = uuidSeq[index]
            if (Member.Null_ID != id)
                add(id)
        }
    }

    private val number2PosMap: IntArray
    private val pos2NumberMap: IntArray
    private var fixedNumber: Int  // next fixedNumber value.

    /**
     * An unknown id still uses up a fixed number, mapped to -1. A known member whose position
     * already has a number throws, so each position maps to at most one fixed number.
     */
    private fun add(id: UUID) {
        val member = members.tryGet(id) // may return null
        if (member != null) {
            if (pos2NumberMap[member.position] != -1) {
                throw Res.getRuntimeException(Res.Position2NumberMapException_1, id)
            }
            pos2NumberMap[member.position] = fixedNumber
        }
        number2PosMap[fixedNumber++] = member?.position ?: -1
    }

    override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        return try {
            number2PosMap[fixedNumber]
        }
        catch (e: IndexOutOfBoundsException){
            throw IndexOutOfBoundsException("fixedNumber=$fixedNumber,number2PosMap.size=${number2PosMap.size}")
        }
    }

    /**
     * Returns -1 both for positions outside the array and for positions that never got a number.
     */
    override fun tryGetFixedNumberByPosition(position: Int): Int {
        return if (0 > position || pos2NumberMap.size <= position) -1 else pos2NumberMap[position]
    }

    override fun close() {
        (uuidSeq as? Closeable)?.close()
    }

    override fun clone(): ImmutablePosition2NumberMap {
        val oldCount = uuidSeq.count
        val cloneable = (uuidSeq as? ICloneable<*>) ?: throw NotSupportedException("$uuidSeq not support ICloneable.")
        val newUUIDSeq = (cloneable.clone() as? IImmutableList<UUID>) ?: throw NotSupportedException("$uuidSeq clone() not override.")
        return if (newUUIDSeq === uuidSeq) {
            require(newUUIDSeq.count == oldCount)
            this
        }
        else {
            ImmutablePosition2NumberMap(newUUIDSeq, members, number2PosMap, pos2NumberMap)
        }
    }
}
