/*
 * Tracks one command's progress with one long slot per CommandExecuteState. The Begin slot holds
 * an absolute System.nanoTime start, and the later time states hold nanoseconds elapsed since that
 * start. Non-time states such as the counts store plain values through setState. The current state
 * is the highest-index time state that has been set. Iteration pairs every state with its slot,
 * and -1 means the state was never reached.
 */
package kd.bos.olapServer.performanceStatistics

open class CommandContext : Iterable<Pair<CommandExecuteState, Long>> , ICommandContext {

    /// <summary>
    /// 当前命令操作的事务版本号。
    /// </summary>
    private var _transactionVersion : Long = -1
    override val transactionVersion   : Long
        get() = _transactionVersion

    protected open fun getCommandExecuteState(index:Int ) : CommandExecuteState
    {
        return CommandExecuteState.allCommandExecuteStates[index]
    }

    protected open fun getCommandExecuteStateSize() : Int
    {
        return CommandExecuteState.allCommandExecuteStates.size
    }


    /**
     * Indexed by CommandExecuteState.index, with -1 marking an unset slot.
     */
    private var _values: LongArray

    init {
        val values =  LongArray(getCommandExecuteStateSize()){-1}
        _values = values
        // Begin must be set here because every elapsed time subtracts _values[0].
        setState(CommandExecuteState.begin,System.nanoTime())
    }

    override val state: CommandExecuteState get()
    {
        val values = _values
        // Scans from the last index down and skips unset slots and count states; for example, with
        // Begin, waitingQueryLock and selectCount set, it returns waitingQueryLock.
        for(i in getCommandExecuteStateSize() - 1 downTo  0)
        {
            if (values[i] == -1L){ continue }
            val currentState = getCommandExecuteState(i)
            if (currentState.isTimeType){
                return currentState
            }
        }

        //至少有一个是非-1的，不可能执行到这里。

        return CommandExecuteState.begin
    }


     override fun executeTime(): Long
    {
        // Measured from the Begin timestamp, not from the last recorded state.
        return System.nanoTime() - _values[0]
    }

    fun setState(newState:CommandExecuteState , value:Long )
    {
        _values[newState.index] = value
    }

    fun setTimeState(newState:CommandExecuteState ,currentTime: Long)
    {
        // Stores the offset from Begin; for example, a start of 1000 and a currentTime of 1500
        // stores 500.
        setState(newState,currentTime - _values[0])
    }


    fun  setTimeState( newState: CommandExecuteState)
    {
        setState(newState,System.nanoTime() - _values[0])
    }


    fun  setEndState()
    {
        setTimeState(CommandExecuteState.end)
    }

    fun updateTransactionVersion(newTransactionVersion: Long) {
        _transactionVersion = newTransactionVersion;
    }

    override fun iterator(): Iterator<Pair<CommandExecuteState, Long>> {
        return Itr()
    }

    /**
     * Reads the same array as the context, so states set during iteration can show up in later
     * pairs.
     */
    private inner class Itr : Iterator<Pair<CommandExecuteState, Long>> {
        private var index = 0
        private val values = _values
        private val size = getCommandExecuteStateSize()

        override fun hasNext(): Boolean {
            return index < size
        }

        override fun next(): Pair<CommandExecuteState, Long> {
            val pair = Pair(getCommandExecuteState(index), values[index])
            index++
            return pair
        }
    }

}
