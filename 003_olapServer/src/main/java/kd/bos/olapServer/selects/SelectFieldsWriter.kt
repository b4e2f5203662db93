/*
 * Clears the shared buffer, then runs every writer in order with a comma between each pair; at
 * least one writer is required.
 */
package kd.bos.olapServer.selects

class SelectFieldsWriter(private val writers:Array<ISelectFieldWriter>,private val sb:StringBuilder) {
    init {
        require(writers.isNotEmpty())
    }
    fun write(){
        sb.setLength(0)
        writers[0].write()
        for(i in 1 until writers.size){
            sb.append(',')
            writers[i].write()
        }
    }
}
