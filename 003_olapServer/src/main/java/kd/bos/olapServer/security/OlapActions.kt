/*
 * Maps each server action to the privilege bits it needs, combined with or;
 * AccessStrategyCollection.verify allows an action only when every one of these bits is still
 * permitted.
 */
package kd.bos.olapServer.security

enum class OlapActions(val code: Int) {
    ActionQuery(PrivilegeType.Read.code),
    ActionMetadataUpdate(PrivilegeType.MetadataWrite.code),
    ActionTotalBackup(PrivilegeType.Read.code.or(PrivilegeType.TotalBackup.code)),
    ActionTotalRecovery(PrivilegeType.Write.code.or(PrivilegeType.TotalRecovery.code)),
    ActionCubeBackup(PrivilegeType.Read.code.or(PrivilegeType.SingleCubeBackup.code)),
    ActionCubeRecovery(PrivilegeType.SingleCubeRecovery.code),
    /**
     * Compute needs 0x0083: Read, Write and Compute together.
     */
    ActionCompute(PrivilegeType.Read.code.or(PrivilegeType.Write.code).or(PrivilegeType.Compute.code)),
    ActionWrite(PrivilegeType.Read.code.or(PrivilegeType.Write.code))
}
