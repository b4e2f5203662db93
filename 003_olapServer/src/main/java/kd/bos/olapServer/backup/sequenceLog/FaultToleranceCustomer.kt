/*
 * Delivers elements to customer in id order while tolerating out-of-order arrival. nextId is the
 * next expected id. An element with that id is delivered at once, followed by any buffered
 * successors that follow it without a gap. Later ids wait in a window of maxSize slots, where slot
 * k holds id nextId+k+1. When an id falls beyond the window, the missing nextId is skipped so the
 * window can move.
 */
package kd.bos.olapServer.backup.sequenceLog

/**
 * 将执行完成的指令如果按序处理，可以通过本类进行容错
 */
class FaultToleranceCustomer<T>(maxSize:Int,private var nextId:Long, private val customer: (Long, T)->Unit) {
    private val _candidateArray = arrayOfNulls<Pair<Long,T>>(maxSize)
    private var realCount = 0
    fun deal(id:Long,elem:T){
        // Ids already passed are handed straight to customer with no reordering.
        if(id < nextId)
            return customer(id,elem)
        if(nextId==id){
            customer(id,elem)
            if(realCount > 0)
                customCandidateQueue()
            else
                ++nextId
            return
        }
        val index = id - nextId - 1
        if(index >= _candidateArray.size){
            // Example: with maxSize 2, nextId 10 and slot 0 holding 11, deal(14) skips 10,
            // delivers 11, sets nextId to 12 and stores 14 in slot 1.
            customCandidateQueue()
            if(id == nextId){
                customer(id,elem)
                ++nextId
                return
            }
            val newIndex = id - nextId - 1
            if(newIndex >= _candidateArray.size){
                flush()
                customer(id,elem)
                nextId = id+1
            }else{
                _candidateArray[newIndex.toInt()]=(id to elem)
                ++realCount
            }
        }else{
            _candidateArray[index.toInt()]=(id to elem)
            ++realCount
        }
    }

    /**
     * Delivers every buffered element in slot order, which is id order, whatever gaps lie between
     * them.
     */
    fun flush(){
        var lastIndex = 0
        _candidateArray.forEachIndexed { index, obj ->
            if(obj!=null){
                customer(obj.first,obj.second)
                _candidateArray[index] = null
                lastIndex = index
            }
        }
        nextId+=(lastIndex+1)
        realCount=0
    }

    /**
     * Treats nextId as done and delivers the filled slots that run on from slot 0. It then shifts
     * the slots after the first gap down, so slot 0 again means nextId+1.
     */
    private fun customCandidateQueue(){
        var index = 0
        ++nextId
        while (index<_candidateArray.size && _candidateArray[index]!=null){
            _candidateArray[index]!!.let {
                customer(it.first,it.second)
                _candidateArray[index]=null
                ++nextId
                --realCount
            }
            ++index
        }
        ++index
        if(realCount>0 && index < _candidateArray.size){
            var ci = 0
            for(i in index until _candidateArray.size){
                _candidateArray[ci] = _candidateArray[i]
                _candidateArray[i] = null
                ++ci
            }
        }
    }
}
