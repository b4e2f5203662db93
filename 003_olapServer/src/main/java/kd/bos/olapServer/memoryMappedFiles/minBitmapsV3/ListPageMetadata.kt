/*
 * Keeps list-page bookkeeping in a memory-mapped file header: a 16-bit page count, a one-byte
 * container count and a free-page bitmap read and written as 64-bit words at fixed offsets.
 * setFreePage and setUsingPage set or clear a range of bits, using masks for the first and last
 * word and whole-word writes in between. nextFreePage and nextUsingPage scan word by word for the
 * next set or clear bit, and tryGetContinuousFreePage and isFreePage combine the two scans to
 * measure runs of free pages. Page indexes must stay below count.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.lang.Long as JavaLangLong

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * ListPageMetadata 用于缓存页面附加信息：
 *
 * 1. containerCount：指示该维度数据页数量
 *
 * 2. 空闲位图：每页占一位，置 1 表示空闲页，用于查找连续空闲页
 */
class ListPageMetadata(byteResource: IByteBufferResource, private val headItems: ListPageHeadFieldCollection = ListPageHeadItems) :
    AbstractMetadata(byteResource, headItems) {

    private companion object {
        val ListPageHeadItems = ListPageHeadFieldCollection()

        /**
         * 空闲位图以 Long 为单位存放，每个 Long 记录 64 页，\
         * 1 shl ADDRESS_BITS_PER_WORD 正好是 64（BITS_PER_WORD）
         */
        private const val ADDRESS_BITS_PER_WORD = 6
        private const val BITS_PER_WORD = 1 shl ADDRESS_BITS_PER_WORD

        /** 全 1 掩码 */
        private const val WORD_MASK = -1L

        // 取 bitIndex 所在 Long 的索引
        private fun wordIndex(bitIndex: Int) = bitIndex shr ADDRESS_BITS_PER_WORD
    }

    open class ListPageHeadFieldCollection(fileType: String = "Kingdee Shrek OLAP ListPage") :
        AbstractHeadFieldCollection(fileType) {
        // 页数
        val _countField = super.lastField.add(2)
        /**
         * One byte, so containerCount holds 0 to 255 after the unsigned conversion in its getter.
         */
        val _containerCount = _countField.add(1)
        /**
         * 8192 bytes hold 1024 Longs, i.e. 65536 page bits, which covers every value of the 16-bit
         * count.
         */
        val _freePageBitmapField = _containerCount.add(8192)

        override val lastField: FileHeadField
            get() = _freePageBitmapField
    }

    constructor(
        fileName: String,
        headItems: ListPageHeadFieldCollection = ListPageHeadItems,
        isReadonly: Boolean = false
    )
            : this(ByteBufferResource(fileName, isReadonly), headItems)

    /**
     * 数据页容器数，存储值为 0 时视为 1 并写回
     */
    var containerCount: Int
        get() = (fileHeadBuffer.getByte(headItems._containerCount.offset).toInt() and 0x0000_00FF)
            .let {
                if (it == 0) {
                    containerCount = 1
                    1
                } else
                    it
            }
        set(value) = fileHeadBuffer.putByte(headItems._containerCount.offset, value.toByte())

    /**
     * Number of pages tracked by the bitmap, read as unsigned 16 bits (0 to 65535); the range
     * methods check against it and the scans use it to limit how many words they read.
     */
    var count: Int
        get() = fileHeadBuffer.getShort(headItems._countField.offset).toInt() and 0x0000_FFFF
        set(value) = fileHeadBuffer.putShort(headItems._countField.offset, value.toShort())

    /**
     * Read once so that getWord and setWord only need to add index * 8 to it.
     */
    private val _freePageBitmapOffset: Long = headItems._freePageBitmapField.offset

    /**
     * 设置连续空闲页
     *
     * @param fromIndex 连续空闲页起始索引
     * @param count     空闲页连续数
     */
    fun setFreePage(fromIndex: Int, count: Int) {
        require(count > 0)
        // The range [fromIndex, fromIndex + count) must end within count.
        require(fromIndex + count <= this.count)
        val toIndex = fromIndex + count

        val startWordIndex = wordIndex(fromIndex)
        val endWordIndex = wordIndex(toIndex - 1)

        val firstWordMask = WORD_MASK shl fromIndex
        // Long shifts use only the low 6 bits of the distance, so firstWordMask keeps bits
        // fromIndex % 64 and up, and lastWordMask keeps bits below toIndex % 64 (all 64 when
        // toIndex is a multiple of 64). E.g. fromIndex 3, count 5: toIndex is 8, ushr by 56 leaves
        // bits 0..7, and the one-word AND sets bits 3..7.
        val lastWordMask = WORD_MASK ushr -toIndex
        if (startWordIndex == endWordIndex) {
            // Case 1: One word
            setWord(
                startWordIndex,
                getWord(startWordIndex) or (firstWordMask and lastWordMask)
            )
        } else {
            // Case 2: Multiple words
            // Handle first word
            setWord(startWordIndex, getWord(startWordIndex) or firstWordMask)

            // Handle intermediate words, if any
            for (i in startWordIndex + 1 until endWordIndex) setWord(i, WORD_MASK)

            // Handle last word (restores invariants)
            setWord(endWordIndex, getWord(endWordIndex) or lastWordMask)
        }
    }


    /**
     * 将连续页设置为占用
     *
     * @param fromIndex 占用空闲页起始索引
     * @param count     占用空闲页连续数
     */
    fun setUsingPage(fromIndex: Int, count: Int) {
        require(count > 0)
        require(fromIndex + count <= this.count) { "$fromIndex + $count + ${this.count}" }
        val toIndex = fromIndex + count

        val startWordIndex = wordIndex(fromIndex)
        val endWordIndex = wordIndex(toIndex - 1)

        val firstWordMask = WORD_MASK shl fromIndex
        val lastWordMask = WORD_MASK ushr -toIndex
        // Uses the same masks as setFreePage, inverted, so only bits inside the range are cleared
        // and neighbouring free bits stay set.
        if (startWordIndex == endWordIndex) {
            // Case 1: One word
            setWord(
                startWordIndex,
                getWord(startWordIndex) and (firstWordMask and lastWordMask).inv()
            )
        } else {
            // Case 2: Multiple words
            // Handle first word
            setWord(startWordIndex, getWord(startWordIndex) and firstWordMask.inv())

            // Handle intermediate words, if any
            for (i in startWordIndex + 1 until endWordIndex) setWord(i, 0)

            // Handle last word (restores invariants)
            setWord(endWordIndex, getWord(endWordIndex) and lastWordMask.inv())
        }
    }

    /**
     * 获取从 [fromIndex]（包含）起的下一个空闲页索引，没有时返回 -1
     */
    private fun nextFreePage(fromIndex: Int): Int {
        require(fromIndex >= 0) { "nextFreePage($fromIndex)" }
        var u = wordIndex(fromIndex)
        // Number of words that can hold bits for count pages; e.g. count 100 gives 2 words (pages
        // 0..127), and count 0 gives none, so the method returns -1 at once.
        val wordsInUse = if (count == 0) 0 else count / BITS_PER_WORD + 1
        if (u >= wordsInUse) return -1
        // Masks off the bits below fromIndex in its own word; e.g. fromIndex 70 starts at word 1
        // with bits 6 and up.
        var word = getWord(u) and (WORD_MASK shl fromIndex)
        while (word == 0L) {
            if (++u == wordsInUse) return -1
            word = getWord(u)
        }
        // The word index times 64 plus the position of the lowest set bit gives the page index.
        return u * BITS_PER_WORD + JavaLangLong.numberOfTrailingZeros(word)
    }

    private fun nextUsingPage(fromIndex: Int): Int {
        require(fromIndex >= 0) { "nextFreePage($fromIndex)" }
        var u = wordIndex(fromIndex)
        val wordsInUse = if (count == 0) 0 else count / BITS_PER_WORD + 1
        if (u >= wordsInUse) return -1
        // Inverting turns used pages into set bits, so the same scan finds the next used page.
        var word = getWord(u).inv() and (WORD_MASK shl fromIndex)
        while (word == 0L) {
            if (++u == wordsInUse) return -1
            word = getWord(u).inv()
        }
        return u * BITS_PER_WORD + JavaLangLong.numberOfTrailingZeros(word)
    }

    fun isFreePage(pageIndex: Int, count: Int): Boolean {
        val nextUsingIndex = nextUsingPage(pageIndex)
        // True when a used page is found after pageIndex with at least count pages before it; a
        // result of -1 (no used page) or 0 gives false.
        return if (nextUsingIndex > 0 && nextUsingIndex - pageIndex >= count)
            true
        else
            false
    }

    fun tryGetContinuousFreePage(freePageCount: Int): Int {
        var index = nextFreePage(0)
        while (index >= 0) {
            val next = nextUsingPage(index)
            // next is the first used page after the free page at index, so next - index is the run
            // length; e.g. free pages 4..9 with page 10 used give 6.
            if (next - index >= freePageCount)
                break
            else
                index = nextFreePage(next)
        }
        // Returns the start of the first run that is long enough, or -1 when nextFreePage finds no
        // further free page.
        return index
    }

    /**
     * 获取空闲位图中第 [index] 个 Long
     */
    private fun getWord(index: Int): Long {
        // Each word is 8 bytes, so word i starts 8 * i bytes into the bitmap.
        return fileHeadBuffer.getLong((_freePageBitmapOffset + index * 8))
    }

    /**
     * 设置空闲位图中第 [index] 个 Long
     */
    private fun setWord(index: Int, value: Long) {
        fileHeadBuffer.putLong((_freePageBitmapOffset + index * 8), value)
    }
}
