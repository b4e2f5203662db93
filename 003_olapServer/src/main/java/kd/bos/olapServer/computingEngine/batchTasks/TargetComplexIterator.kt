/*
 * Walks the source rows, the computing units that depend on each row, and for each unit the target
 * keys built from the row key, the unit's target and the factor data under the dimension filter.
 * The three iterators are stacked, so next only advances the innermost one, and the getters read
 * the current element at each level. getTargetKeyIndexAtMainCube and getWriteNullToCube return
 * fixed values, the same ones as the simple variant.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.ComputingTargetKeyBuilder
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.FactorUnit
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class TargetComplexIterator(
    cube: Cube,
    private val mapper: UnitDependencyMapperContainer.Mapper,
    private val source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>,
    filter: DimensionFilterCollection
) : IKeyUnitPairIterator{

    private val _unitsItr: IReferenceIterator<FactorUnit>

    private val targetBuilder: ComputingTargetKeyBuilder

    private val _targetItr: IReferenceIterator<IDimensionKeys>

    private fun getBaseRowKey(): IDimensionKeys {
        return this.source.current.key
    }

    override fun getFactorUnit(): FactorUnit {
        return this._unitsItr.current
    }

    override fun getTargetKey(): IDimensionKeys {
        return this._targetItr.current
    }

    /**
     * Value of the source row that the current target was derived from.
     */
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
            this@TargetComplexIterator.mapper.getDependencyComputingUnits(it.current.key)
        }
        // Assigned before the target iterator is created, so its lambda, which reads this field,
        // finds it set.
        this.targetBuilder = ComputingTargetKeyBuilder(cube, filter)
        this._targetItr = this._unitsItr.flat { it: IReferenceIterator<FactorUnit> ->
            val currentFactorUnit = it.current
            this@TargetComplexIterator.targetBuilder.buildTargetKey(this@TargetComplexIterator.getBaseRowKey(), currentFactorUnit.unit.target, currentFactorUnit.factor.data)
        }
    }
}
