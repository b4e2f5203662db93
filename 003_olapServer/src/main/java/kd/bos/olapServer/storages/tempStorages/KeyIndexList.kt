/*
 * Adapts a long list so callers see each stored value minus one: writing -1 stores 0, and a stored
 * 0 reads back as -1. The offset is applied in add, get and set.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong

// Values are stored offset by one in the underlying list.
class KeyIndexList(private val realList : IMutableCanSetListLong) : IMutableCanSetListLong, IDataContainer {
    override fun add(item: Long): Int {
        return realList.add(item+1);
    }

    override operator fun get(index : Int):Long {
        return realList[index] - 1;
    }

    override operator fun set(index : Int, value : Long) {
        return realList.set(index, value + 1);
    }

    override val count by realList::count;

    /**
     * Forwards only when the wrapped list is a data container; otherwise this does nothing.
     */
    override fun force() {
        if (realList is IDataContainer) {
            realList.force();
        }
    }

    /**
     * Closes the wrapped list only if it is Closeable.
     */
    override fun close() {
        if (realList is Closeable) {
            realList.close();
        }
    }
}
