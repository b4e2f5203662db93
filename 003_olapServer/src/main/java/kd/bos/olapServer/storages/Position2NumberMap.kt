/*
 * Assigns each member a fixed number in the order its UUID appears in a persisted UUID sequence,
 * and maps between fixed numbers and member positions both ways. Construction replays the
 * sequence, and new numbers are appended to the sequence before they are registered. Force and
 * close pass through to the sequence when it supports them.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.UUID

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

internal class Position2NumberMap(private val uuidSeq: IMutableList<UUID>, private val members:MemberCollection):IMutableFixedNumberMap,IDataContainer {

    /**
     * Indexed by member position, where -1 marks a position with no fixed number yet. It is sized
     * once, from the member count at construction.
     */
    private val pos2FixMap:IntArray;
    /**
     * Indexed by fixed number. A null slot means that UUID matched no member.
     */
    private var number2PosMap:Array<Member?> = arrayOf()
    private var fix2PosMapSize:Int=0

    init {
        val memberCount=members.count
        pos2FixMap= IntArray(memberCount) { -1 };
        number2PosMap = arrayOfNulls(uuidSeq.count+1)
        // Fixed number 0 always goes to Member.Null_ID. For a sequence [A, B], A gets 1 and B gets
        // 2.
        add(Member.Null_ID)
        val sequenceMemberCount=this.uuidSeq.count
        for (index in 0..sequenceMemberCount-1){
            val memberId=this.uuidSeq.get(index)
            if(Member.Null_ID!=memberId){
                add(memberId)
            }
        }
    }

    /**
     * An unknown UUID still takes a number, with a null slot. A member that already has a number
     * throws.
     */
    private fun add(memberUUID:UUID){
        val addMember=members.tryGet(memberUUID)
        if (addMember!=null){
            if(pos2FixMap[addMember.position] != -1){
                throw Res.getRuntimeException(Res.Position2NumberMapException_1, memberUUID);
            }
            pos2FixMap[addMember.position] = fix2PosMapSize;
        }
        if(fix2PosMapSize>=number2PosMap.size){
            number2PosMap=number2PosMap.copyOf(fix2PosMapSize+16)
        }
        number2PosMap[fix2PosMapSize++]=addMember
    }

    private fun getMemberByFixedNumber(fixedNumber:Int):Member?{
        if(0>fixedNumber || fix2PosMapSize<=fixedNumber){
            throw IllegalArgumentException("fixedNumber=$fixedNumber,number2PosMap.size=${fix2PosMapSize}")
        }
        return number2PosMap[fixedNumber]
    }

    override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        val member=this.getMemberByFixedNumber(fixedNumber)
        return if(member!=null) member.position else -1;
    }

    /**
     * The ID is appended to the sequence first, so a reload replays the same number.
     */
    override fun getOrCreateFixedNumber(position:Int):Int{
        var fixedNumber=this.pos2FixMap[position];
        if (fixedNumber<0){
            val member=this.members.get(position)
            this.uuidSeq.add(member.ID);
            this.add(member.ID)
            fixedNumber=this.pos2FixMap[position];
        }
        return fixedNumber;
    }

    override fun tryGetFixedNumberByPosition(position: Int): Int {
        val capacity=this.pos2FixMap.size;
        return if(0>position || capacity<=position) -1 else this.pos2FixMap[position];
    }

    override fun force() {
        if(this.uuidSeq is IDataContainer){
            this.uuidSeq.force();
        }
    }

    override fun close() {
        if(this.uuidSeq is Closeable){
            this.uuidSeq.close();
        }
    }
}
