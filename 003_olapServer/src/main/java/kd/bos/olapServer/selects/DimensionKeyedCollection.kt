/*
 * Keyed collection of dimensions, where each dimension is stored and found under its name.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.objectModel.KeyedCollection
import kd.bos.olapServer.metadata.Dimension

class DimensionKeyedCollection internal constructor() : KeyedCollection<String, Dimension>() {
	override fun getKey(value: Dimension): String {
		return value.name
	}
}
