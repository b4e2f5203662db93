/*
 * Keyed collection of measures, where each measure is stored and found under its name.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.objectModel.KeyedCollection
import kd.bos.olapServer.metadata.Measure

class MeasureKeyedCollection internal constructor() : KeyedCollection<String, Measure>() {
	override fun getKey(value: Measure): String {
		return value.name
	}
}
