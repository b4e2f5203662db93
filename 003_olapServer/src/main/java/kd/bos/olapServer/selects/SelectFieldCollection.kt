/*
 * Keyed collection of select fields, each found by its own field name.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.objectModel.KeyedCollection

class SelectFieldCollection : KeyedCollection<String, ISelectField>(), ISelectFieldCollection {
	override fun getKey(value: ISelectField): String {
		return value.name
	}
}
