/*
 * Exposes an int list as a long list, storing each value plus one as an int to save space. Values
 * outside the accepted range are rejected with IllegalArgumentException before anything is
 * written. Force and close are passed on only when the wrapped list supports them.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.collections.IMutableCanSetListLong

// Values are stored offset by one in an int list, so they must fit below Int.MAX_VALUE.
class KeyIndexList4Int(private val realList : IMutableCanSetListInt) : IMutableCanSetListLong, IDataContainer {
    override fun add(item: Long): Int {
        // Int.MAX_VALUE is excluded because adding one would overflow; for example, -1 is stored
        // as 0.
        require (item >= Int.MIN_VALUE && item < Int.MAX_VALUE) ;
        return realList.add(item.toInt() + 1);
    }

    override operator fun set(index : Int, value : Long) {
        require(value >= Int.MIN_VALUE && value < Int.MAX_VALUE)
        return realList.set(index, value.toInt() + 1);
    }

    override operator fun get(index : Int):Long {
        // The stored Int is widened by subtracting 1L, so a stored 0 reads back as -1L.
        return realList[index] - 1L;
    }
    override val count get() = realList.count;

    override fun force() {
        if (realList is IDataContainer) {
            realList.force();
        }
    }

    override fun close() {
        if (realList is Closeable) {
            realList.close();
        }
    }
}
