/*
 * Contract for one stored segment: update may return a replacement segment that callers must
 * adopt, and force persists what update changed.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

interface IMinBitmapSegment {
    /**
     * 更新值
     *
     * @return 如果值发生了类型变化，则返回新的类型，否则返回自身
     */
    fun update(index: Int, value: Long): IMinBitmapSegment

    operator fun get(index: Int): Long

    /**
     * 保存对上次update中引发的计数器改变
     */

    fun force()

    fun fillSegmentEntry(entry: MinBitmapSegmentEntry)

    val nextSegmentOffset: Long
}
