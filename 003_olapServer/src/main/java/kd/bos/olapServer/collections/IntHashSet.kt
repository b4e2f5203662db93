/*
 * Open-addressing set of ints with probing that steps downward and wraps, where the value ndv
 * marks an empty slot and so can never be stored. The table length is a power of two of at least
 * four times the requested capacity, and add rebuilds it once the size passes a quarter of the
 * length, so an empty slot always ends every probe. Removal shifts later entries back instead of
 * leaving markers, and union, intersect and except each build a new set.
 */
package kd.bos.olapServer.collections

import java.io.Serializable

internal class IntHashSet
/**
 * ndv is the empty-slot marker; add rejects it.
 */
@JvmOverloads constructor(capacity: Int = 8, private val ndv: Int = Int.MIN_VALUE) : Iterable<Int>, Serializable {
    private var _nmax: Int = 0
    private var _size: Int = 0
    // Lower bound _nmax / 4: add grows the table when the size exceeds it and stays at most _nhi,
    // which is 2^28.
    private var _nlo: Int = 0
    private var _nhi: Int = 0
    // With nbit bits, _shift is 31 - nbit; for a 32-slot table nbit is 5, _shift 26 and _mask 31.
    private var _shift: Int = 0
    private var _mask: Int = 0
    private var _values: IntArray = emptyIntArray

    init {
        setCapacity(capacity)
    }

    companion object {
        private const val NBIT = 30
        private const val MAX_SIZE = 1 shl NBIT
        private val emptyIntArray = IntArray(0)
    }

    // Empties every slot but keeps the table length.
    fun clear() {
        _size = 0
        for (i in 0 until _nmax) {
            _values[i] = ndv
        }
    }

    val size: Int get() = _size

    val isEmpty: Boolean get() = _size == 0

    // Output follows table order, not insertion order.
    fun toArray(): IntArray {
        var index = 0
        val values = IntArray(_size)
        for (v in _values.indices) {
            if (_values[v] != ndv)
                values[index++] = _values[v]
        }
        return values
    }

    operator fun contains(value: Int): Boolean {
        // indexOf stops at the value or at the first empty slot, so the slot is non-empty only
        // when it holds the value.
        return _values[indexOf(value)] != ndv
    }

    fun remove(value: Int): Boolean {
        var i = indexOf(value)
        if (_values[i] == ndv) {
            return false
        }

        var j: Int
        --_size

        // backward-shift deletion: refill the freed slot with entries whose probe path crosses it
        while (true) {
            _values[i] = ndv
            j = i

            while (true) {
                // `and` binds looser than `-`, so stepping below slot 0 wraps to _mask.
                i = i - 1 and _mask
                if (_values[i] == ndv) {
                    return true
                }

                val r = hash(_values[i])
                // Moves the entry only when hole j lies on its downward probe path from home slot
                // r to i, so lookups still reach it.
                if ((r >= j || i > r && j >= i) && (j >= i || i > r)) {
                    break
                }
            }

            // Slot i now becomes the hole and the scan resumes from it.
            _values[j] = _values[i]
        }
    }

    fun add(value: Int): Boolean {
        require(value != ndv) { "Can't add the 'no data' value" }
        val i = indexOf(value)
        if (_values[i] == ndv) {
            ++_size
            _values[i] = value
            if (_size > MAX_SIZE) {
                throw RuntimeException("Too many elements (> $MAX_SIZE)")
            }

            // Default capacity 8 gives 32 slots and _nlo 8; the ninth add calls setCapacity(9),
            // which picks 64 slots.
            if (_nlo < _size && _size <= _nhi) {
                setCapacity(_size)
            }

            return true
        } else {
            return false
        }
    }

    fun addRange(vararg values: Int) {
        for (value in values)
            add(value)
    }

    private fun hash(key: Int): Int {
        // Multiplicative hashing: the product is shifted right by _shift and masked to the table
        // length.
        return key * 1327217885 shr _shift and _mask
    }

    private fun indexOf(value: Int): Int {
        var i = hash(value)
        while (true) {
            val v = _values[i]
            if (v == ndv) break
            if (v == value) break
            i = i - 1 and _mask
        }
        return i
    }

    private fun setCapacity(capacity: Int) {
        // The table is never sized below the current element count.
        val newCapacity = if (capacity < _size) _size else capacity

        var nbit = 1
        var nmax = 2

        // Smallest power of two at least 4 × capacity, capped at MAX_SIZE.
        while (nmax < newCapacity * 4 && nmax < MAX_SIZE) {
            ++nbit
            nmax *= 2
        }

        val nold = _nmax
        if (nmax == nold) {
            return
        } else {
            _nmax = nmax
            _nlo = nmax / 4
            _nhi = (1 shl NBIT) / 4
            _shift = 31 - nbit
            _mask = nmax - 1
            // The size is recounted while old values are reinserted.
            _size = 0
            val oldValues = _values
            _values = IntArray(nmax)
            _values.fill(ndv)
            if (oldValues.isNotEmpty()) {
                for (i2 in 0 until nold) {
                    val value = oldValues[i2]
                    if (value != ndv) {
                        ++_size
                        // Values are unique, so indexOf always lands on an empty slot here.
                        _values[indexOf(value)] = value
                    }
                }
            }
        }
    }

    override fun iterator(): IntIterator {
        return IntHashSetIterator()
    }

    private inner class IntHashSetIterator : IntIterator(), Serializable {
        private var i = 0
        override fun hasNext(): Boolean {
            // Skips empty slots and leaves i on the next occupied one; nextInt depends on this
            // call having run first.
            while (i < _values.size) {
                if (_values[i] != ndv)
                    return true
                ++i
            }
            return false
        }

        override fun nextInt(): Int {
            return _values[i++]
        }
    }

    fun union(other: IntHashSet): IntHashSet {
        // The result is sized for both sets, so its adds never grow it; it uses the default marker
        // Int.MIN_VALUE whatever ndv is.
        val n = IntHashSet(_size + other._size)
        run {
            var it: IntIterator = iterator()
            while (it.hasNext()) n.add(it.nextInt())
        }

        run {
            val it: IntIterator = other.iterator()
            while (it.hasNext()) n.add(it.nextInt())
        }

        return n
    }

    fun intersect(other: IntHashSet): IntHashSet {
        // The result holds at most this set's elements, so this set's size suffices.
        val n = IntHashSet(_size)
        val it: IntIterator = iterator()

        while (it.hasNext()) {
            val v = it.nextInt()
            if (other.contains(v)) n.add(v)
        }

        return n
    }

    fun except(other: IntHashSet): IntHashSet {
        val n = IntHashSet(_size)
        val it: IntIterator = iterator()
        while (it.hasNext()) {
            val v = it.nextInt()
            if (!other.contains(v)) n.add(v)
        }

        return n
    }

    fun containsAll(other: Iterable<Int>): Boolean {
        val it = other.iterator()
        // An IntIterator is read through nextInt to avoid boxing; an empty other gives true.
        return if (it is IntIterator) containsIntAll(it) else containsAll(it)
    }

    private fun containsIntAll(it: IntIterator): Boolean {
        while (it.hasNext()) {
            if (!contains(it.nextInt()))
                return false
        }

        return true
    }

    private fun containsAll(it: Iterator<Int>): Boolean {
        while (it.hasNext())
        {
            if (!contains(it.next()))
                return false
        }

        return true
    }

    fun containsSome(other: Iterable<Int>): Boolean {
        val it = other.iterator()
        // An empty other gives false, as no element is found.
        return if (it is IntIterator) containsIntSome(it) else containsSome(it)
    }

    private fun containsIntSome(it: IntIterator): Boolean {
        while (it.hasNext())
        {
            if (contains(it.nextInt()))
                return true
        }

        return false
    }

    private fun containsSome(it: Iterator<Int>): Boolean {
        while (it.hasNext())
        {
            if (contains(it.next()))
                return true
        }

        return false
    }
}
