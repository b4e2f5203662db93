/*
 * Describes one header field by offset and size; add returns the next field starting where this
 * one ends.
 */
package kd.bos.olapServer.memoryMappedFiles

class FileHeadField (val offset:Long , val size:Int, val pre:FileHeadField?){
    val end:Long get() = offset + size

    fun add(size:Int) :FileHeadField{
        require(size > 0)
        //通过offset和item.size计算出下一个offset，
        val newItem = FileHeadField( this.end,size,this)
        return newItem
    }
}
