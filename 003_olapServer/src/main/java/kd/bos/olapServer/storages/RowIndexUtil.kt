/*
 * Packs a partition position into the high 32 bits of one Long and a row index within that
 * partition into the low bits.
 */
package kd.bos.olapServer.storages

object  RowIndexUtil {
    fun getPartitionRowIndex(rowIndex: Long):Int{
        return (rowIndex and 0x7FFFFFFF).toInt()
    }

    fun getPartitionPosition(rowIndex: Long):Int{
        return ((rowIndex shr 32) and 0x00FFFFFF).toInt()
    }

    fun getRowIndex(partitionPosition: Int, partitionRowIndex: Int):Long{
        return (partitionPosition.toLong() shl 32) or partitionRowIndex.toLong()
    }
}
