/*
 * Single-bit privilege flags that are combined as masks; All is -1, so every bit, including
 * unnamed ones, is set.
 */
package kd.bos.olapServer.security

enum class PrivilegeType(val code: Int) {
    None(0x0000),
    Read(0x0001),
    Write(0x0002),
    MetadataWrite(0x0004),
    TotalBackup(0x0008),
    TotalRecovery(0x0010),
    SingleCubeBackup(0x0020),
    SingleCubeRecovery(0x0040),
    Compute(0x0080),
    All(-1)
}
