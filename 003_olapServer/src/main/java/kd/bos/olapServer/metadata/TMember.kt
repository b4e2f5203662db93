/*
 * Plain member that carries an optional aggregation shield masker. Asking it for an original or
 * expanded aggregation expression always throws NotSupportedException, so callers must not request
 * these on this type.
 */
package kd.bos.olapServer.metadata

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit

class TMember(xId: Int, name: String,
			  aliases: Collection<String>,
			  position: Int, id: UUID,
			  dimension: Dimension,
			  storageType: MemberStorageTypes,
			  override val aggShieldRuleMasker: IAggShieldRuleMasker?) : Member(xId, name, aliases, position, id, dimension, storageType) {
	override fun tryGetOriginal(): MultiDimensionAggUnit? {
		throw NotSupportedException()
	}

	override fun tryGetExpandedExpression(): MultiDimensionAggUnit? {
		throw NotSupportedException()
	}
}
