/*
 * Walks the source rows and the computing units that depend on each row, pairing each unit with
 * one target key that overrides the row key with the unit's target. Unlike the complex variant, it
 * uses no filter or key builder. The target iterator is a map over the unit iterator, so
 * getFactorUnit and getTargetKey refer to the same pair.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.FactorUnit
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.OverrideKey
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class TargetSimpleIterator(cube: Cube, private val mapper: UnitDependencyMapperContainer.Mapper,
                           private val source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>) : IKeyUnitPairIterator{

    private val _unitsItr: IReferenceIterator<FactorUnit>

    private val _targetItr: IReferenceIterator<OverrideKey>

    private fun getBaseRowKey(): IDimensionKeys {
        return this.source.current.key
    }

    override fun getFactorUnit(): FactorUnit {
        return this._unitsItr.current
    }

    override fun getTargetKey(): IDimensionKeys {
        return this._targetItr.current
    }

    override fun getValue(): Any? {
        return this.source.current.value
    }

    override fun getTargetKeyIndexAtMainCube(): Long {
        return -2L
    }

    override fun getWriteNullToCube(): Boolean {
        return false
    }

    override fun next(): Boolean {
        return this._targetItr.next()
    }



    init {
        this._unitsItr = this.source.flat { it: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>> ->
            this@TargetSimpleIterator.mapper.getDependencyComputingUnits(it.current.key)
        }

        //是一一对应关系
        this._targetItr = this._unitsItr.map { it: FactorUnit ->
            OverrideKey(cube, getBaseRowKey(), it.unit.target)
        }
    }

}
