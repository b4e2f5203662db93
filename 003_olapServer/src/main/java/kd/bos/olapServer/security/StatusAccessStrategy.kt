/*
 * Turns a replication status into an access strategy whose forbidden bits are the complement of
 * what that status still allows, so adding it to an AccessStrategyCollection blocks every other
 * action.
 */
package kd.bos.olapServer.security

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.tools.Res

internal class StatusAccessStrategy(private val status: ReplicationStatus) : IAccessStrategy {
    override val forbidPrivilege: Int

    init {
        // code holds the privileges still allowed in this status; everything else is forbidden
        val code = when (status) {
            ReplicationStatus.None -> PrivilegeType.All.code
            // Master allows everything except total recovery; xor with -1 clears only bit 0x0010.
            ReplicationStatus.Master -> PrivilegeType.All.code.xor(PrivilegeType.TotalRecovery.code)
            ReplicationStatus.Slave -> PrivilegeType.Read.code.or(PrivilegeType.TotalBackup.code).or(PrivilegeType.SingleCubeRecovery.code).or(PrivilegeType.SingleCubeBackup.code)
            ReplicationStatus.Transfering -> PrivilegeType.None.code
            ReplicationStatus.Backup -> PrivilegeType.Read.code
            ReplicationStatus.Recover -> PrivilegeType.None.code
            ReplicationStatus.Unavailable -> PrivilegeType.None.code
            else -> throw NotSupportedException()
        }
        // Inverting turns allowed bits into forbidden ones: Backup's allowed 0x0001 becomes
        // forbidden 0xFFFFFFFE, so only queries pass. None gives 0 forbidden, which
        // AccessStrategyCollection.add ignores.
        forbidPrivilege = code.inv()
    }

    override val message: String
        get() = Res.format(Res.StatusAccessStrategyException_1, status.name)
}
