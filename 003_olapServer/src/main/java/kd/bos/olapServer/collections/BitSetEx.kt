/*
 * Keeps a growable set of non-negative int indices as bits packed into 64-bit words, in the style
 * of java.util.BitSet. Each mutator edits the words array and the wordsInUse count, then restores
 * the rule that wordsInUse ends at the highest nonzero word and that words past it are zero.
 * checkInvariants asserts this rule, but only when JVM assertions are enabled. Queries read only
 * the first wordsInUse words, so the array may be longer than needed. and, andNot, or and
 * containsAll combine two sets word by word.
 */
package kd.bos.olapServer.collections

/**
 * Bit n lives in word n shr 6 at position n and 63. The private constructor takes the array and
 * count as given, which clone relies on.
 */
class BitSetEx private constructor(
        private var words: LongArray,
        private var wordsInUse: Int) : ICloneable<BitSetEx> {

    /**
     * Starts with room for 64 bits, that is one word, and no bits set.
     */
    constructor() : this(64)

    /**
     * Rounds bitSize up to whole words: 0 gives an empty array, 64 gives one word and 65 gives
     * two. A negative size throws before anything is allocated.
     */
    constructor(bitSize: Int) : this(initWords(
            if (bitSize < 0) throw NegativeArraySizeException("bitSize < 0: $bitSize") else bitSize), 0)

    /**
     * wordsInUse drops to 0 whenever the last nonzero word is cleared, so this is true exactly
     * when no bit is set.
     */
    val isEmpty: Boolean get() = wordsInUse == 0

    private fun checkInvariants() {
        assert(wordsInUse == 0 || words[wordsInUse - 1] != 0L)
        assert(wordsInUse >= 0 && wordsInUse <= words.size)
        assert(wordsInUse == words.size || words[wordsInUse] == 0L)
    }

    /**
     * Walks down from the current top word past zero words, so after clear, and or andNot the
     * count again ends at the highest nonzero word.
     */
    private fun recalculateWordsInUse() {
        var i = wordsInUse - 1
        while (i >= 0 && words[i] == 0L)
            i--
        wordsInUse = i + 1
    }

    /**
     * Grows to the larger of twice the current length and wordsRequired; an empty array doubles to
     * 0 and so falls back to wordsRequired. copyOf pads with zeros, which keeps words past
     * wordsInUse zero.
     */
    private fun ensureCapacity(wordsRequired: Int) {
        if (words.size < wordsRequired) {
            val request = maxOf(2 * words.size, wordsRequired)
            words = words.copyOf(request)
        }
    }

    /**
     * Raises wordsInUse without setting any bit, so the caller must then set a bit in that word or
     * the top-word rule breaks.
     */
    private fun expandTo(wordIndex: Int) {
        val wordsRequired = wordIndex + 1
        if (wordsInUse < wordsRequired) {
            ensureCapacity(wordsRequired)
            wordsInUse = wordsRequired
        }
    }

    fun set(bitIndex: Int) {
        if (bitIndex < 0)
            throw IndexOutOfBoundsException("bitIndex < 0: $bitIndex")
        val wordIndex = BitSetEx.wordIndex(bitIndex)
        expandTo(wordIndex)
        // Shifting a Long uses only the low six bits of the count, so bitIndex 70 lands in word 1
        // at bit 6.
        words[wordIndex] = words[wordIndex] or (1L shl bitIndex) // Restores invariants
        checkInvariants()
    }

    operator fun set(bitIndex: Int, value: Boolean) {
        if (value)
            set(bitIndex)
        else
            clear(bitIndex)
    }

    fun clear(bitIndex: Int) {
        if (bitIndex < 0)
            throw IndexOutOfBoundsException("bitIndex < 0: $bitIndex")
        val wordIndex = BitSetEx.wordIndex(bitIndex)
        // Bits past the in-use words are already clear, so the array is neither grown nor touched.
        if (wordIndex >= wordsInUse)
            return
        words[wordIndex] = words[wordIndex] and (1L shl bitIndex).inv()
        // The cleared bit may have been the last one in the top word.
        recalculateWordsInUse()
        checkInvariants()
    }

    /**
     * The array keeps its length, so size is unchanged.
     */
    fun clear() {
        while (wordsInUse > 0)
            words[--wordsInUse] = 0L
    }

    operator fun get(bitIndex: Int): Boolean {
        if (bitIndex < 0)
            throw IndexOutOfBoundsException("bitIndex < 0: $bitIndex")
        checkInvariants()
        val wordIndex = BitSetEx.wordIndex(bitIndex)
        // The range check comes first because the array may hold fewer than wordIndex + 1 words.
        return wordIndex < wordsInUse && words[wordIndex] and (1L shl bitIndex) != 0L
    }

    /**
     * Returns the lowest set bit at or after fromIndex, or -1 when there is none.
     */
    fun nextSetBit(fromIndex: Int): Int {

        if (fromIndex < 0)
            throw IndexOutOfBoundsException("fromIndex < 0: $fromIndex")

        checkInvariants()

        var u = BitSetEx.wordIndex(fromIndex)
        if (u >= wordsInUse)
            return -1

        // The shift drops bits below fromIndex in the first word; for fromIndex 70 the shift is 6,
        // so bits 64 to 69 are skipped.
        var word = words[u] and (WORD_MASK shl fromIndex)

        while (true) {
            if (word != 0L)
                return u * BITS_PER_WORD + word.countTrailingZeroBits()
            if (++u == wordsInUse)
                return -1
            word = words[u]
        }
    }

    /**
     * Mirrors nextSetBit on inverted words; every index past the in-use words is clear, so it
     * never returns -1.
     */
    private fun nextClearBit(fromIndex: Int): Int {

        if (fromIndex < 0)
            throw IndexOutOfBoundsException("fromIndex < 0: $fromIndex")

        checkInvariants()

        var u: Int = BitSetEx.wordIndex(fromIndex)
        if (u >= wordsInUse)
            return fromIndex

        var word = words[u].inv() and (WORD_MASK shl fromIndex)

        while (true) {
            if (word != 0L)
                return u * BITS_PER_WORD + word.countTrailingZeroBits()
            if (++u == wordsInUse)
                // The in-use words were full from fromIndex on, so the first clear bit is the
                // first bit past them.
                return wordsInUse * BITS_PER_WORD
            word = words[u].inv()
        }
    }

    /**
     * Highest set bit plus one: with two in-use words and words[1] equal to 4, this is 64 + (64 -
     * 61) = 67.
     */
    val length: Int
        get() {
            if (wordsInUse == 0) return 0

            return BITS_PER_WORD * (wordsInUse - 1) +
                    (BITS_PER_WORD - words[wordsInUse - 1].countLeadingZeroBits())
        }

    fun containsAll(set: BitSetEx): Boolean {
        // The top in-use word of set is nonzero, so if it lies past this set's words, some bit of
        // set is missing.
        if (wordsInUse < set.wordsInUse)
            return false

        // Perform logical AND on words in common
        for (i in set.wordsInUse - 1 downTo 0) {
            val a = words[i]
            val b = set.words[i]
            // a and b equals b only when every bit of b is also set in a.
            if (a and b != b)
                return false
        }
        return true
    }

    val cardinality: Int
        get() {
            var sum =0
            for (i in 0 until wordsInUse)
                sum += words[i].countOneBits()
            return sum
        }

    fun and(set: BitSetEx) {
        if (this === set)
            return

        // These words would AND with zero, so they are zeroed directly and wordsInUse shrinks.
        while (wordsInUse > set.wordsInUse)
            words[--wordsInUse] = 0

        // Perform logical AND on words in common
        for (i in 0 until wordsInUse)
            words[i] = words[i] and set.words[i]

        recalculateWordsInUse()
        checkInvariants()
    }

    /**
     * Only the shared words can change; words of this set past set's range stay as they are, and
     * the top word may become zero.
     */
    fun andNot(set: BitSetEx) {
        // Perform logical (a & !b) on words in common
        for (i in minOf(wordsInUse, set.wordsInUse) - 1 downTo 0) {
            words[i] = words[i] and set.words[i].inv()
        }

        recalculateWordsInUse()
        checkInvariants()
    }

    /**
     * Performs a logical **OR** of this target bit set with the argument bit set. This bit set is modified so that each bit in it has the value true if and only if it either already had the value true or the corresponding bit in the bit set argument has the value true.
     */
    fun or(set: BitSetEx) {
        if (this === set)
            return

        // Computed before wordsInUse is raised, so it marks where this set's old words end.
        val wordsInCommon = minOf(wordsInUse, set.wordsInUse)

        if (wordsInUse < set.wordsInUse) {
            ensureCapacity(set.wordsInUse)
            wordsInUse = set.wordsInUse
        }

        // Perform logical OR on words in common
        for (i in 0 until wordsInCommon)
            words[i] = words[i] or set.words[i]

        // Copy any remaining words
        if (wordsInCommon < set.wordsInUse)
            // Words past wordsInCommon here are zero, so the longer set's words are copied in
            // unchanged.
            System.arraycopy(set.words, wordsInCommon, words, wordsInCommon,
                    wordsInUse - wordsInCommon)

        // recalculateWordsInUse() is unnecessary
        checkInvariants()
    }

    /**
     * Capacity in bits of the allocated array, not the count of set bits, which cardinality gives.
     */
    val size: Int get() = words.size * BITS_PER_WORD


    /**
     * Copies the words array, so changes to the clone do not reach this set.
     */
    override fun clone(): BitSetEx {
        return BitSetEx(words.copyOf(), wordsInUse)
    }

    override fun toString(): String {
        checkInvariants()

        val numBits = if (wordsInUse > 128) cardinality else wordsInUse * BITS_PER_WORD
        val b = StringBuilder(6 * numBits + 2)
        b.append('{')

        var i = nextSetBit(0)
        if (i != -1) {
            b.append(i)
            while (true) {
                if (++i < 0) break
                i = nextSetBit(i)
                if (i < 0) break
                // Each run of consecutive set bits is appended up to its first clear bit without a
                // nextSetBit call per bit.
                val endOfRun = nextClearBit(i)
                do {
                    b.append(", ").append(i)
                } while (++i != endOfRun)
            }
        }

        b.append('}')
        return b.toString()
    }

    companion object {
        private const val ADDRESS_BITS_PER_WORD = 6
        private const val BITS_PER_WORD = 1 shl ADDRESS_BITS_PER_WORD

        /**
         * Given a bit index, return word index containing it.
         */
        private fun wordIndex(bitIndex: Int): Int =
                bitIndex shr ADDRESS_BITS_PER_WORD

        /**
         * For bitSize 0, bitSize - 1 is -1, whose arithmetic shift stays -1, giving a zero-length
         * array.
         */
        private fun initWords(bitSize: Int): LongArray {
            return LongArray(wordIndex(bitSize - 1) + 1)
        }

        private const val WORD_MASK = -1L
    }
}
