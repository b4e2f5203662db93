/*
 * Adds the list of output members that V1 queries read; both are marked deprecated for removal.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Member

@Deprecated("V1版本查询需要,待删除")
interface IDimensionSelectFieldV1 : IDimensionSelectField {
    @Deprecated("V1版本查询需要,待删除")
    val outMembers: Array<Member>
}
