/*
 * Stores ints indirectly: the map turns each added value into a fixed number, and only that number
 * is appended to the underlying list. add returns the position that the list reports. force
 * flushes whichever of the two parts are data containers.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.NotSupportedException

class Position2NumberList : ImmutablePosition2NumberList, IMutableListInt, IDataContainer {
    private val realList: IMutableListInt;
    private val map: IMutableFixedNumberMap;

    constructor(
        realList: IMutableListInt,
        map: IMutableFixedNumberMap,
    ) : super(realList, map) {
        this.realList = realList;
        this.map = map;
    }

    override fun add(value: Int): Int {
        val fixedNumber: Int = map.getOrCreateFixedNumber(value);
        return realList.add(fixedNumber)
    }

    override fun force(): Unit {
        if (realList is IDataContainer) {
            realList.force();
        }
        if (map is IDataContainer) {
            (map as IDataContainer).force();
        }
    }

    override fun clone(): Position2NumberList {
        // Cloning needs both the list and the map to be cloneable and to clone to their own
        // interface type; otherwise a NotSupportedException is thrown.
        val cloneable: ICloneable<*> =
            realList as? ICloneable<*> ?: throw NotSupportedException("$realList not support ICloneable.");
        val clonedList: IMutableListInt =
            cloneable.clone() as? IMutableListInt ?: throw NotSupportedException("$realList clone() not override.");
        val mapCloneable: ICloneable<*> =
            map as? ICloneable<*> ?: throw NotSupportedException("$map not support ICloneable.");
        val clonedMap: IMutableFixedNumberMap =
            mapCloneable.clone() as? IMutableFixedNumberMap ?: throw NotSupportedException("$map clone() not override.");
        return Position2NumberList(clonedList, clonedMap);
    }
}
