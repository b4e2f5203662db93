/*
 * Stores input rows as a dictionary from dimension keys to measure values, using
 * MutableDictionary's key index map and value list. Every write sets a dirty flag. force flushes
 * only when that flag is set and then bumps the change version, while update bumps it at once. New
 * rows are capped at MAX_COUNT, and reads return null or undefined for keys that are absent.
 */
package kd.bos.olapServer.storages

import java.util.AbstractMap

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.MutableDictionary
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.verify
import kd.bos.olapServer.tools.Res

internal class InputRowList : MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<IMeasureValues>, IDimensionKeys, IMeasureValues>
{
    private val versionManager: ChangeVersionManager
    private val _cachedBoxedKey: BoxedDimensionKeys
    constructor(keysIndexMap : IMutableIndexMap<IDimensionKeys>,
                valuesList : IMutableCanSetList<IMeasureValues>,
                versionManager: ChangeVersionManager) : super(keysIndexMap, valuesList)
    {
        this.versionManager = versionManager
        _cachedBoxedKey = BoxedDimensionKeys(indexMap)
    }

    private var _dirty: Boolean = false

    fun addOrUpdate(row: IInputRow): Int {
        return addOrUpdate(row.keys, row.values, null, null)
    }
    override fun addOrUpdate(key : IDimensionKeys, value: IMeasureValues, strategy : IAddOrUpdateStrategy<IMeasureValues>?, dataObserver : IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?) : Int
    {
        key.verify()

        val index = super.addOrUpdate(key, value, strategy, dataObserver)
        // A result of Int.MIN_VALUE from the base call is treated as no change. Any other negative
        // result is treated as a newly added row, which is then checked against the cap.
        if (index != Int.MIN_VALUE){
            if (index < 0)
                checkCountOnAdd()

            _dirty = true
        }

        return index
    }
    private fun checkCountOnAdd() {
        if (count >= MAX_COUNT)
            throw Res.getRuntimeException(Res.InputRowListException_2, MAX_COUNT)
    }

    internal fun add(keys : IDimensionKeys, values : IMeasureValues) : Int
    {
        // Rejects a duplicate key and names the row that already holds it. The require below
        // checks that the key and the value were appended at the same index, which every
        // index-based read relies on.
        if (indexMap.getKeyIndex(keys) >= 0)
            throw RuntimeException("$keys at cube line:${indexMap.getKeyIndex(keys)}")

        checkCountOnAdd()

        val res = indexMap.add(keys)
        val idx = valueList.add(values)
        require(idx == res)

        _dirty = true
        return idx
    }

    internal fun update(rowIndex : Int, values : IMeasureValues) : IDimensionKeys {
        valueList.set(rowIndex, values)

        versionManager.updateChangeVersion()

        _dirty = true

        // Each call returns the same BoxedDimensionKeys object with only its index moved, so a
        // caller must read it before the next update.
        _cachedBoxedKey.index = rowIndex
        return _cachedBoxedKey
    }

    override fun force() {
        if (_dirty) {
            super.force()
            versionManager.updateChangeVersion()
            _dirty = false
        }
    }

    fun contains(keys: IDimensionKeys): Boolean {
        return indexMap.getKeyIndex(keys) >= 0
    }

    operator fun get(keys : IDimensionKeys): IMeasureValues? {
        val index = indexMap.getKeyIndex(keys)
        return if (index < 0) null else valueList[index]
    }

    operator fun get(keys: IDimensionKeys, measureValueIndex: Int) : Any? {
        val index = indexMap.getKeyIndex(keys)
        return when {
            index < 0 -> undefined
            // A MeasureValuesList can give the single cell for one measure; any other list returns
            // the whole row's values and ignores measureValueIndex.
            valueList is MeasureValuesList -> valueList[index, measureValueIndex]
            else -> valueList[index]
        }
    }

    operator fun get(index: Int): Map.Entry<IDimensionKeys, IMeasureValues>{
        return AbstractMap.SimpleEntry(indexMap.getKey(index), valueList[index])
    }

    private companion object
    {
        private const val MAX_COUNT = 800000000
    }
}
