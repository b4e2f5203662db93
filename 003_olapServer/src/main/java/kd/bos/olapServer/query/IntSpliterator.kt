/*
 * Hands out consecutive chunks of 0 until count to any number of callers. Because the counter is
 * atomic, threads can share one instance and no index is given out twice.
 */
package kd.bos.olapServer.query

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.collections.Range

/**
 * 一体的一个函数，它用于将连续的数值数组按照某个步长分隔成子集，记为 s:
 * 	(segLen,num)->s
 * 其中：
 * segLen为分隔步长，num为数值数组的长度， s必须满足约束：
 * 1、 s是数值数组的子集
 * 2、 s的长度不超过 segLen
 * 3、 s范围连续的数值
 * 另外，这个函数还要求相邻两次分割的结果必须是连续的.
 */
class IntSpliterator(val count: Int, val segmentLength: Int = defaultSegmentLength) {

    private val _usedCount = AtomicInteger()

    init {
        require(count >= 0)
        require(segmentLength > 0)
    }

    fun nextRange(): Range {
        val end = _usedCount.addAndGet(segmentLength)
        val start = end - segmentLength
        if (start >= count) {
            return Range.Empty
        }
        // With count 10 and segment length 4, calls return (0,4), then (4,4), then the clipped
        // tail (8,2), and Empty on every later call.
        if (end in 0..count) {
            return Range(start, segmentLength)
        }
        return if (start < 0) {
            Range.Empty
        } else Range(start, count - start)
    }

    companion object {

        var defaultSegmentLength = 1024 * 4
    }
}
