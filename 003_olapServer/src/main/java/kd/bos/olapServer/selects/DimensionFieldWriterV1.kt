/*
 * Writes the current dimension member as its index within the field's outMembers, not as its raw
 * position.
 */
package kd.bos.olapServer.selects

class DimensionFieldWriterV1 (override val field:IDimensionSelectField, val sb:kotlin.text.StringBuilder) : ISelectFieldWriter {
    // member position -> index within outMembers
    private val  outMap = HashMap<Int,Int>()
    init{
        val outMembers = (field as IDimensionSelectFieldV1).outMembers
        for ((index,obj) in outMembers.withIndex() ){
            outMap[obj.position]=index
        }
    }
    override fun write() {
        // Positions [7,3] give outMap {7:0, 3:1}, so a current value of 3 appends 1.
        sb.append(outMap[this.field.current])
    }

}
