/*
 * Writes a dimension value as JSON, emitting "index:name" the first time a member appears and only
 * that index afterwards.
 */
package kd.bos.olapServer.selects

import com.fasterxml.jackson.core.JsonGenerator

import kd.bos.olapServer.metadata.MemberCollection

internal class DimensionFieldWriter(override val field: IDimensionSelectField, private val jsonGen: JsonGenerator) : ISelectFieldWriter {
    private val map = hashMapOf<Int, Int>()
    private var targetSize = 0
    private val members: MemberCollection = field.dimension.members

    override fun write() {
        val position = field.current
        val outIndex = map[position];
        if (outIndex == null) {
            // For example, positions 7, 3, 7 write "0:" plus member 7's name, then "1:" plus
            // member 3's name, then the number 0.
            map[position] = targetSize
            jsonGen.writeString("$targetSize:${members.get(position).name}")
            targetSize++
        } else {
            jsonGen.writeNumber(outIndex)
        }
    }
}
