/*
 * Streams key/value rows from a shared source iterator into a reusable pool of 512 preallocated
 * entries and hands them out one at a time through next(). Each refill grows the batch, from 4
 * rows up to a cap of 512, so a short read holds the lock briefly while a long read takes it less
 * often.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

/**
 *
 * 批量读取的reader：每次锁定source，把一批数据拷贝到本地缓存数组，之后读取缓存数组不需要加锁
 *
 */
class BatchLockedMapReader(cube: Cube, private val source: Iterator<Map.Entry<IDimensionKeys, Any?>>) : IDynamicCalcReader {

    /**
     * Entries are reused across batches, so a key or value taken from the reader is overwritten by
     * a later refill; copy it to keep it.
     */
    private val cacheArray = Array(512){ KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(cube), null) }

    /**
     * next()时，_current会变化，_current不能为空
     */
    private var _current : KeyValueEntry<SimpleRowKey, Any?> = cacheArray[0]

    private fun load(array : Array<KeyValueEntry<SimpleRowKey, Any?>>, size : Int) : Int
    {
        synchronized(source)
        {
            var realSize = 0
            while(realSize < size && source.hasNext())
            {
                this.map(source.next(), array[realSize])
                realSize++
            }
            return realSize
        }
    }

    private fun map(sourceItem : Map.Entry<IDimensionKeys, Any?>, row : KeyValueEntry<SimpleRowKey, Any?>)
    {
        val array = row.key.array
        val key = sourceItem.key
        // Copies as many positions as the row key holds, so the source key must have at least that
        // many.
        for(i in array.indices)
        {
            array[i] = key[i]
        }
        row.value = sourceItem.value
    }


    override operator fun next(): Boolean
    {
        var array = cacheArray
        if(this._index >= this._size)
        {
            array = this.loadArray()
            // Only a refill that finds the source exhausted yields zero; later calls refill again
            // and keep returning false.
            if(this._size == 0)
                return false
        }
        this._current = array[this._index++]
        return true
    }



    override val currentDimensionKey: IDimensionKeys get() {return this._current.key }
    override val currentValue: Any? get() { return _current.value}

    private var _size : Int = 0
    private var _index : Int = 0
    private var _loadSize : Int = 2




    private fun loadArray() : Array<KeyValueEntry<SimpleRowKey, Any?>>
    {
        // Trace from 2: successive refills request 4, 8, 16, ..., 256, 512, then stay at 512.
        if((this._loadSize < cacheArray.size))
        {
            this._loadSize = this._loadSize * 2
        }
        val size = if((this._loadSize > cacheArray.size)) cacheArray.size else this._loadSize
        this._size = this.load(cacheArray, size)
        this._index = 0
        return cacheArray
    }
}
