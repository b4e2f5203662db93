/*
 * Scans slots by index, telling empty slots from valid ones and measuring runs of each. The
 * one-argument getNextValidCount passes Int.MAX_VALUE as its minimum.
 */
package kd.bos.olapServer.collections

interface IIndexScanner {
    /**
     * 是否是empty值(index标示无效，值为empty，这里是为了语义好，可能会直接调用查找值)
     */
    fun isEmptyValue(index: Int): Boolean

    /**
     * 从当前index开始持续查看，如果容量大于等于maxEmptyCount，才输出容量
     */
    fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int

    /**
     * 直到返回值为0，下次返回值一定大于0
     */
    fun getNextValidCount(index: Int): Int = getNextValidCount(index, Int.MAX_VALUE)

    /**
     * 直到返回值为0，下次返回值一定大于0
     */
    fun getNextValidCount(index: Int, minValidCount: Int): Int
}
