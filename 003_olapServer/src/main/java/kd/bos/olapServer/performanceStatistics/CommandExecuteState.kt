/*
 * Defines the fixed, ordered states of a command's life. Each state has a display caption, a flag
 * saying whether its value is a time, and an index that serves as its slot in CommandContext's
 * array.
 */
package kd.bos.olapServer.performanceStatistics

/**
 * index must equal the state's position in allCommandExecuteStates, because CommandContext maps
 * slots back to states by that position.
 */
open class CommandExecuteState(val caption: String ,   val isTimeType:Boolean ,val index:Int) {



    /**
     * Returning the caption lets logs and listings show the readable name.
     */
    override fun toString(): String {
        return caption
    }

    companion object {
        //初始状态

        val begin = CommandExecuteState("Begin", true, 0)
        //等待锁
        val waitingQueryLock = CommandExecuteState("Waiting for read lock", true, 1)
        //计算
        val enterQueryLock = CommandExecuteState("Calculating", true, 2)
        //查询行数
        val selectCount = CommandExecuteState("Select count", false, 3)

        //计算结束
        val exitQueryLock = CommandExecuteState("Calculation completed, waiting for write lock", true, 4)
        // 回写
        val enterWriteLock = CommandExecuteState("Writing...", true, 5)
        // 回写行数。
        val resultCount = CommandExecuteState("Write count", false, 6)
        // 回写结束
        val exitWriteLock = CommandExecuteState("Write completed and ending.", true, 7)
        // 执行结束
        val end = CommandExecuteState("End", true, 8)
        //所有状态，按 index 排列
        val allCommandExecuteStates = arrayOf(begin, waitingQueryLock,
            enterQueryLock, selectCount, exitQueryLock,
            enterWriteLock, resultCount, exitWriteLock,
            end)

    }
}
