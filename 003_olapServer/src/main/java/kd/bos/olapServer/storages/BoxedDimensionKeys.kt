/*
 * Gives a lazy view of a key held in an immutable index map by position. Setting index points the
 * same object at another entry, and every member resolves the real key through the map.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IImmutableIndexMap
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class BoxedDimensionKeys(private val map: IImmutableIndexMap<IDimensionKeys>) : IDimensionKeys {
    private var _realKey: IDimensionKeys? = null
    private var _index = -1

    var index: Int
        get() = _index
        set(value) {
            _index = value
            this._realKey = null
        }

    private val realKey: IDimensionKeys
        get() {
            var result = _realKey
            if (result == null) {
                // An unset or negative index throws IllegalArgumentException here.
                require(_index >= 0)

                result = map.getKey(_index)
            }
            return result
        }

    override val count: Int
        get() = realKey.count

    override fun get(dimensionIndex: Int): Int {
        return realKey.get(dimensionIndex)
    }

    /**
     * Equality and hashing use the resolved key, so the box compares like the stored key itself.
     */
    override fun equals(other: Any?): Boolean {
        return realKey == other
    }

    override fun hashCode(): Int {
        return realKey.hashCode()
    }

    override fun toString(): String {
        return realKey.toString()
    }
}
