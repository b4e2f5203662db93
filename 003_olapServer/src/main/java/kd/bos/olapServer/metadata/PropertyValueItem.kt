/*
 * One named string value carrying a metadata id, which callers can destructure as (name, value).
 */
package kd.bos.olapServer.metadata

class PropertyValueItem
	(xId: Int, override val name: String, val value: String) : AbstractMetadata(xId), IMetadataItem {

	override fun toString(): String {
		return "$name = $value"
	}

	operator fun component1(): String = name

	operator fun component2(): String = value
}
