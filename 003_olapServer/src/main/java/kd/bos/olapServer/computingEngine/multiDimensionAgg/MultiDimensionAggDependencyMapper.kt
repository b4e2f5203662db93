/*
 * Exposes, for a computing unit and a shield-rule masker, the base mapper's row-iterator builder,
 * constructing the base with false.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.computingEngine.AbstractMultiDimensionAggMapper
import kd.bos.olapServer.computingEngine.AggShieldRuleMasker

class MultiDimensionAggDependencyMapper(
    unit: MultiDimensionAggComputingUnit,
    ruleMasker: AggShieldRuleMasker
) : AbstractMultiDimensionAggMapper(unit, ruleMasker, false) {
    fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder = createMapRowIteratorBuilderCore()
}
