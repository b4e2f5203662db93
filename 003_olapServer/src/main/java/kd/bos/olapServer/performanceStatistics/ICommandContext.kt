/*
 * Exposes a command's transaction version, its state, its execute time, and an iterable of state
 * and Long pairs.
 */
package kd.bos.olapServer.performanceStatistics

interface ICommandContext : Iterable<Pair<CommandExecuteState, Long>> {
    val transactionVersion: Long
    val state: CommandExecuteState
    fun executeTime():Long
}
