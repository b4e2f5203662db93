package kd.bos.olapServer.common

/// <summary>
/// DDL commands
/// </summary>
enum class CommandTypes {
    /**
     * Declaration order fixes the ordinals, starting with create at 0.
     */
    create,
    alter,
    drop,
    repair
}
