/*
 * Wraps a value list and a parallel boolean flag list so that a typed list can hold nulls. A true
 * flag at an index means null, and the value slot then holds defaultValue or a stale value. Both
 * lists must grow in lockstep, which the constructor and add check. Non-null values pass through
 * convert, which subclasses can override. force, close and clone are passed on to both inner lists
 * when they support the needed interface.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListBoolean
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.tools.Res

open class MutableListWithNull<E>(
    protected val list:IMutableCanSetList<E>,
    protected val flagsList:IMutableCanSetListBoolean,
    protected val defaultValue:E) : IMutableCanSetList<Any?>,IDataContainer,ICloneable<MutableListWithNull<E>> {
    init {
        require(list.count == flagsList.count)
    }

    override fun add(value: Any?): Int {
        val flagIndex:Int
        val index: Int
        // undefined and null are stored alike, as defaultValue with a true flag, so get returns
        // null for both.
        if (value === undefined || value == null) {
            flagIndex = flagsList.add(true)
            index = this.list.add(this.defaultValue)
        }else{
            @Suppress("UNCHECKED_CAST")
            val o = convert(value) ?: throw Res.getRuntimeException(Res.MutableListWithNullException_1)
            flagIndex = flagsList.add(false)
            index = this.list.add(o)

        }
        // Both lists must return the same index; a mismatch means they are out of step and later
        // get calls would pair the wrong flag with a value.
        if(flagIndex!=index){
            throw IllegalArgumentException("flagIndex = $flagIndex,index = $index")
        }
        return index
    }

    protected open fun convert(value: Any): E? {
        @Suppress("UNCHECKED_CAST")
        return value as E
    }

    override fun set(index: Int, value: Any?) {
        // null only raises the flag and leaves the old value in list, while undefined leaves the
        // entry unchanged.
        if(value == null){
            flagsList[index] = true
        }else if (value !== undefined) {
            val o = convert(value)
            if(o==null){
                throw Res.getRuntimeException(Res.MutableListWithNullException_1)
            }
            flagsList[index] = false
            this.list[index] = o
        }

    }

    override fun get(index: Int): E? {
        return if (flagsList[index])
            null
        else
            list[index]
    }

    override val count: Int
        get() = list.count

    override fun force() {
        (list as? IDataContainer)?.force()
        (flagsList as? IDataContainer)?.force()
    }

    override fun close() {
        (list as? Closeable)?.close()
        (flagsList as? Closeable)?.close()
    }

    /**
     * Deep-clones both inner lists. It throws NotSupportedException if either list is not
     * ICloneable or its clone does not have the expected list type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun clone(): MutableListWithNull<E> {
        return MutableListWithNull(
            (this.list as? ICloneable<*> ?: throw NotSupportedException("$list not support ICloneable."))
                .clone() as? IMutableCanSetList<E>
                ?: throw NotSupportedException("$list clone() not override."),
            (this.flagsList as? ICloneable<*> ?: throw NotSupportedException("$flagsList not support ICloneable."))
                .clone() as? IMutableCanSetListBoolean
                ?: throw NotSupportedException("$flagsList clone() not override."),
            this.defaultValue
        )
    }
}
