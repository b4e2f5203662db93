/*
 * Base for fields that forward to a replaceable real field and report its name.
 */
package kd.bos.olapServer.selects

abstract class SelectFieldProxy<T : ISelectField>(var realField: T) : ISelectField {
	override val name: String
		get() = realField.name

}
