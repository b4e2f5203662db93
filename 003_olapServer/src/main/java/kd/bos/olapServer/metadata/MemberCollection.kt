/*
 * Wraps a dimension's member array in an indexed collection that can also look members up by UUID,
 * and refuses construction when two members share an ID.
 */
package kd.bos.olapServer.metadata

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import kd.bos.olapServer.tools.Res

class MemberCollection(members:Array<Member>, private val parent:Dimension): ArrayMetadataCollection<Member>(members) {
    private val uuid2MemberMap = HashMap<UUID, Member>()

    init {
        val duplicateMembers = ArrayList<Member>()

        forEach {
            if(uuid2MemberMap.put(it.ID, it) != null){
                duplicateMembers.add(it)
            }
        }

        // All members are scanned before failing, but only the first repeat is reported: for IDs
        // A, B, A the error names the second A.
        if(duplicateMembers.isNotEmpty()){
            val m = duplicateMembers[0]
            throw Res.getRuntimeException(Res.MemberCollectionException_1, m.name, m.ID)
        }
    }

    override val parentName: String get() = "Dimension[${parent.name}]"

    operator fun get(uuid:UUID) =
        uuid2MemberMap[uuid] ?: throw Res.getRuntimeException(Res.MemberCollectionException_2, uuid)

    fun tryGet(uuid:UUID) = uuid2MemberMap[uuid]

}
