/*
 * Unpacks a two-byte redo measure head into three bit fields.
 */
package kd.bos.olapServer.replication

data class RedoRecordMeasureHead(
    val decodeType: Boolean,  //15 解码采用单点还是批量，true：表示采用批量解码
    val index: Int,  //11-14 表示redo文件对应的分区
    val length: Int //0-10 表示对应的行数 행 개수
) {

    constructor(head: Short) : this(head.toInt() and 0xFFFF)

    /**
     * Example: 0x8805 gives decodeType true, index 1 and length 5.
     */
    constructor(head: Int) : this(
        (head and 0x8000) != 0,
        (head ushr 11) and 0x0F,
        head and 0x07FF)


    companion object {
        const val RECORD_MEASURE_HEAD = 2
    }
}
