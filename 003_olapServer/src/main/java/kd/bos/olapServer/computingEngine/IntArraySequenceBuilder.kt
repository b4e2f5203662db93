/*
 * Enumerates every combination of per-index values by writing each one in place into the shared
 * resultArray, so no array is allocated per combination. Callers configure indices with fixed
 * values, ranges, explicit arrays or mappings driven by another index, then call build for an
 * IIterator. Step constructors write their first value immediately, so the array already holds the
 * first combination before any next(). After each successful next() the array holds the current
 * combination.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigInteger
import kd.bos.olapServer.collections.IIterator

class IntArraySequenceBuilder(val resultArray: IntArray) {
    /**
     * One optional step per index; null means the index keeps a fixed value and is skipped during
     * iteration.
     */
    private val stepItems = arrayOfNulls<MemberStep>(resultArray.size)

    fun setFixedValue(index: Int, value: Int): IntArraySequenceBuilder {
        // Clearing the step lets a fixed value replace any range or array set earlier on the same
        // index.
        this.stepItems[index] = null
        this.resultArray[index] = value
        return this
    }

    /**
     * Both bounds are inclusive: start 5, end 3 yields 5, 4, 3; equal bounds become a fixed value
     * with no step.
     */
    fun setRangeValue(index: Int, start: Int, end: Int): IntArraySequenceBuilder {
        if (end == start)
            setFixedValue(index, start)
        else if (start > end)
            stepItems[index] = BackwardRangeStep(this.resultArray, index, start, end)
        else
            stepItems[index] = ForwardRangeStep(this.resultArray, index, start, end)
        return this
    }

    fun setArrayValue(index: Int, values: IntArray): IntArraySequenceBuilder {
        if (values.size == 1)
            setFixedValue(index, values[0])
        else {
            // A single value becomes fixed without a step, so only an empty array reaches this
            // check.
            require(values.isNotEmpty())
            stepItems[index] = ArrayStep(this.resultArray, index, values)
        }
        return this
    }

    fun setMapValue(fromIndex: Int, targetIndex: Int, mapCount: Int, mapFunc: Function2<Int, IntArray, Unit>): IntArraySequenceBuilder {
        // The previous step at fromIndex is wrapped and driven by the MapStep rather than iterated
        // on its own. MapStep reads resultArray[fromIndex] when it is built, so fromIndex must be
        // set first.
        this.stepItems[fromIndex] = MapStep(this.resultArray, stepItems[fromIndex], fromIndex, targetIndex, mapCount, mapFunc)
        return this
    }

    fun reverse(): IntArraySequenceBuilder {
        // After reversing, the first index changes fastest, while each step still writes to its
        // own index; later setX calls by index would hit reversed slots.
        this.stepItems.reverse()
        return this
    }

    fun build(): IIterator {
        require(this.resultArray.isNotEmpty())
        // Fixed indices have no step and so never change during iteration.
        val steps = stepItems
                .filterNotNull()
                .toTypedArray()
        return IntArraySequence(steps)
    }

    val sequenceCount: BigInteger
        get() {
            var product = BigInteger.ONE
            // BigInteger because the product can overflow Long; a range 1..3 and a two-element
            // array give 3 * 2 = 6, and with no steps the count is 1.
            stepItems.forEach { it?.let { product = product * BigInteger.valueOf(it.capacity.toLong()) } }
            return product
        }

    // Advances like an odometer: the last step moves first and carries into the ones before it.
    private class IntArraySequence(private val stepItems: Array<MemberStep>) : IIterator {
        /**
         * 0 before the first call, 1 while iterating, -1 once exhausted.
         */
        private var _states = 0
        private val rangeSize: Int = stepItems.size - 1

        override fun next(): Boolean {
            when (_states) {
                0 -> {
                    // The first call reports the combination already written by the step
                    // constructors, without advancing anything.
                    _states = if (rangeSize < 0) -1 else 1
                    return true
                }
                1 -> {
                    // Stops at the first step that did not wrap; a wrap carries into the step
                    // before it.
                    if (!stepItems[rangeSize].next())
                        return true
                    if (rangeSize >= 1) {
                        var i = rangeSize - 1
                        while (i >= 0) {
                            if (!stepItems[i].next())
                                return true
                            i--
                        }
                    }
                    // Every step wrapped back to its first value, so all combinations have been
                    // produced.
                    _states = -1
                    return false
                }
                else -> return false
            }
        }
    }

    /**
     * Each subclass owns one index of resultArray and writes its current value there through
     * setResult.
     */
    private abstract class MemberStep(private val resultArray: IntArray, private val resultIndex: Int) {
        protected fun setResult(value: Int) {
            resultArray[resultIndex] = value
        }

        abstract val capacity: Int

        // Returns true when the step has wrapped around to its first value.
        abstract operator fun next(): Boolean
    }

    private class ForwardRangeStep(resultArray: IntArray, resultIndex: Int, private val start: Int, private val end: Int) : MemberStep(resultArray, resultIndex) {
        private val calcEnd: Int
        private var _currentValue: Int

        init {
            if (start > end)
                throw IllegalArgumentException()
            _currentValue = start
            setResult(_currentValue)
            // For 2..4 the value increments while it is at most 3, giving 2, 3, 4, and the
            // following call resets to 2 and reports a wrap.
            calcEnd = end - 1
        }

        override val capacity: Int
            get() = end - start + 1

        override fun next(): Boolean {
            if (_currentValue > calcEnd) {
                _currentValue = start
                setResult(_currentValue)
                return true
            } else {
                setResult(++_currentValue)
                return false
            }
        }
    }

    private class BackwardRangeStep(resultArray: IntArray, resultIndex: Int, private val start: Int, private val end: Int) : MemberStep(resultArray, resultIndex) {
        private val calcEnd: Int
        private var _currentValue: Int

        init {
            if (start < end)
                throw IllegalArgumentException()
            _currentValue = start
            setResult(_currentValue)
            // For 5..3 the value decrements while it is at least 4, giving 5, 4, 3 before
            // resetting to 5.
            calcEnd = end + 1
        }

        override val capacity: Int
            get() = start - end + 1

        override fun next(): Boolean {
            if (_currentValue < calcEnd) {
                _currentValue = start
                setResult(_currentValue)
                return true
            } else {
                setResult(--_currentValue)
                return false
            }
        }
    }

    private class ArrayStep(resultArray: IntArray, resultIndex: Int, private val values: IntArray) : MemberStep(resultArray, resultIndex) {
        private val calcEnd: Int
        private var _currentIndex = 0

        init {
            if (values.isEmpty())
                throw IllegalArgumentException()
            setResult(values[0])
            calcEnd = values.size - 1
        }

        override val capacity: Int
            get() = values.size

        override fun next(): Boolean {
            // Wraps after the last element, so a three-element array reports a wrap on every third
            // call.
            if (_currentIndex >= calcEnd) {
                _currentIndex = 0
                setResult(values[0])
                return true
            } else {
                ++_currentIndex
                setResult(values[_currentIndex])
                return false
            }
        }
    }

    private class MapStep(private val resultArray: IntArray, private val _sourceStepItem: MemberStep?, private val fromIndex: Int, targetIndex: Int, private val mapCount: Int, private val mapFunc: Function2<Int, IntArray, Unit>) : MemberStep(resultArray, targetIndex) {
        private val values = IntArray(mapCount)
        /**
         * mapCount must be at least 1, or values[0] throws when the step is constructed.
         */
        private val mapEnd = mapCount - 1
        private var _currentMapIndex = 0

        init {
            mapFunc(this.resultArray[fromIndex], values)
            setResult(values[0])
        }

        override val capacity: Int
            get() = if (_sourceStepItem == null) mapCount else _sourceStepItem.capacity * mapCount

        override fun next(): Boolean {
            // The mapped values for the current source value are exhausted before the source
            // moves.
            if (_currentMapIndex < mapEnd) {
                ++_currentMapIndex
                setResult(values[_currentMapIndex])
                return false
            }
            if (_sourceStepItem != null) {
                // If the source advanced without wrapping, the values are recomputed from its new
                // value. Otherwise they are recomputed from the reset value and a wrap is
                // reported.
                if (!_sourceStepItem.next()) {
                    _currentMapIndex = 0
                    mapFunc(this.resultArray[fromIndex], values)
                    setResult(values[0])
                    return false
                }
            }
            _currentMapIndex = 0
            mapFunc(this.resultArray[fromIndex], values)
            setResult(values[0])
            return true
        }
    }

}
