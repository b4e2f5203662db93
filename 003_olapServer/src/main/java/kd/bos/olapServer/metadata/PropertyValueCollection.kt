/*
 * Wraps a fixed list of name/value items as a read-only collection. It adds case-insensitive
 * lookup by name and bulk copying into a PropertyBag, and every other collection member delegates
 * to the list.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.PropertyBag

class PropertyValueCollection
	(private val elements: List<PropertyValueItem>) : Collection<PropertyValueItem> {


	override fun toString(): String {
		return "size = $size"
	}

	// Returns the value of the first item whose name matches ignoring case, or an empty string
	// when none matches, so a missing name reads the same as an empty value.
	operator fun get(name: String): String {
		val index = getIndex(name)
		return if (index < 0) "" else elements[index].value
	}

	// Linear scan that returns -1 when no name matches.
	private fun getIndex(name: String): Int {
		val size = elements.size
		for (i in 0 until size) {
			if (elements[i].name.equals(name, ignoreCase = true)) {
				return i
			}
		}
		return -1
	}

	// Copies every item under its own name, duplicates included, without the case folding that get
	// applies.
	fun copyTo(properties: PropertyBag) {
		elements.forEach{ v ->
			properties.set(v.name, v.value)
		}
	}

	override val size: Int
		get() = elements.size

	override fun contains(element: PropertyValueItem): Boolean {
		return elements.contains(element)
	}

	override fun containsAll(elements: Collection<PropertyValueItem>): Boolean {
		return this.elements.containsAll(elements)
	}

	override fun isEmpty(): Boolean {
		return elements.isEmpty()
	}

	override fun iterator(): Iterator<PropertyValueItem> {
		return elements.iterator()
	}

}
