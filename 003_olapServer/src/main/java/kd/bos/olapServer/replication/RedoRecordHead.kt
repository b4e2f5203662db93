/*
 * Describes a record head whose 16-bit first field packs the type into its top 3 bits and the body
 * length into its low 13.
 */
package kd.bos.olapServer.replication

data class RedoRecordHead(val type: RedoType, val length: Int, val cubeId: Int, val tid: Long) {
    companion object {
        const val RECORD_HEAD: Int = 14
    }

    constructor(type: Int, cubeId: Int, tid: Long) : this(
            RedoType.byteToRedoType(type ushr 13),
            type and 0x1fff,
            cubeId,
            tid
    )

    /**
     * Masking with 0xffff stops sign extension. For example, 0x2005 gives type code 1 and length
     * 5.
     */
    constructor(head: Short, cubeId: Int, tid: Long) : this(
            RedoType.byteToRedoType(head.toInt() and 0xffff ushr 13),
            head.toInt() and 0xffff and 0x1fff,
            cubeId,
            tid)

    override fun toString(): String {
        return "[$cubeId-$tid-$type:$length]"
    }
}
