/*
 * A growable boolean list packing 64 values per long. Filled words live in longList, while the
 * word still being filled is kept in lastValue, with remCount bits used. add sets the bit at
 * position remCount and moves the word into longList once all 64 bits are used. get and set locate
 * word index/64 and bit index%64; a word index equal to longList's count refers to the pending
 * lastValue. Changing a bit in a word already in longList requires longList to be an
 * IMutableCanSetListLong.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.tools.Res

open class AbstractMutableListBoolean(protected var remCount: Int,
                                      protected val longList: IMutableListLong,
                                      protected var lastValue: Long) : IMutableListBoolean {

    override fun add(value: Boolean): Int {
        if (value) {
            // A false value needs no work because the pending word's unused bits are already zero
            // after putLastValue.
            lastValue = lastValue or (1L shl remCount)
        }
        remCount++;
        if (remCount == 64) {
            putLastValue();
        }
        // After a flush count is longList.count*64, so count - 1 is still the index just written.
        return count - 1;
    }

    private fun putLastValue() {
        longList.add(lastValue);
        lastValue = 0L;
        remCount = 0;
    }

    override fun get(index: Int): Boolean {
        val longListCount = longList.count;
        val longIndex = index / 64;
        // The range includes longListCount so that the pending word can be read; index 70 reads
        // word 1, bit 6.
        require(longIndex in 0..longListCount)
        val longValue = if (longIndex == longListCount) lastValue else longList.get(longIndex);
        return (longValue.toLong() and (1L shl (index % 64))) != 0L;
    }

    operator fun set(index: Int, value: Boolean) {
        val longListCount = longList.count;
        val longIndex = index / 64;
        require(longIndex in 0..longListCount)
        if (longIndex == longListCount) {
            val longValue = lastValue;
            if (value) {
                lastValue = (longValue or (1L shl (index % 64))).toLong();
            } else {
                // A bit is cleared by AND with the inverted mask, which leaves the other 63 bits
                // unchanged.
                lastValue = (longValue and (1L shl (index % 64)).toLong().inv()).toLong();
            }
        } else {
            val longValue = longList.get(longIndex);
            if (value) {
                setLongListValue(longValue or (1L shl (index % 64)), longIndex);
            } else {
                setLongListValue(longValue and (1L shl (index % 64)).toLong().inv(), longIndex);
            }
        }
    }

    private fun setLongListValue(value: Long, longIndex: Int) {
        if (longList is IMutableCanSetListLong) {
            longList.set(longIndex, value);
        } else {
            throw RuntimeException(Res.abstractMutableListBooleanException_1)
        }
    }

    override val count: Int get() {
        // For example, 3 stored words and remCount 5 give 3*64 + 5 = 197 elements.
        return longList.count * 64 + remCount;
    }
}
