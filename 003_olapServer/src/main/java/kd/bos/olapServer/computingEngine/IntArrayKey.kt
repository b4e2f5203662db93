/*
 * Value key over the first count entries of an int array, for use in hashed collections. Equality,
 * hashing, indexing and iteration all ignore entries past count. The companion create builds such
 * a key from the override positions of a group's overridden dimensions.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.tools.Res

class IntArrayKey(val data: IntArray, var count: Int)
{
    constructor(data: IntArray) : this(data, data.size)

    operator fun get(index: Int): Int
    {
        // Bounds are checked against count, not data.size, so trailing array entries cannot be
        // read here.
        if (index < 0 || index >= count)
        {
            throw Res.getArrayIndexOutOfBoundsException(Res.IntArrayKeyException_1, count)
        }
        return data[index]
    }

    override fun equals(other: Any?): Boolean
    {
        if (other != null && other is IntArrayKey)
        {
            val size = this.count
            val otherData = other.data
            if (size != other.count)
            {
                return false
            }
            when (size)
            {
                1 -> return data[0] == otherData[0]
                else ->
                {
                    for (i in 0 until size)
                    {
                        if (data[i] != otherData[i])
                        {
                            return false
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun hashCode(): Int
    {
        val size = count
        when(size)
        {
            // Gives the same value the loop below produces for one element (31*1+data[0]), so the
            // shortcut keeps hashing consistent with equals.
            1 -> return 31+data[0]
            else ->
            {
                var result = 1
                require(size<=data.size)
                for(i in 0 until size)
                {
                    result = 31 * result + data[i]
                }
                return result
            }
        }
    }

    operator fun iterator():IntIterator
    {
        return object:IntIterator()
        {
            var index=0
            override fun hasNext(): Boolean {
                return index<count
            }

            override fun nextInt(): Int {
                return data[index++]
            }
        }
    }

    companion object{
        fun create(data: OverrideData, group: OverrideDimensionGroup): IntArrayKey {
            val mList = IntArray(group.overrideCount)
            var i=0
            for(d in group.overrideDimensionIndexes)
            {
                // Collects, in group order, the override position of each overridden dimension;
                // for example, indexes [1,3] over data [-1,7,-1,2] give key [7,2].
                mList[i++] = data[d]
            }
            return IntArrayKey(mList)
        }
    }
}
