package kd.bos.olapServer.collections

/**
 * Back-off for retry loops: the first rounds busy-spin, twice as long each time; later rounds give
 * up the time slice, and every 20th of them sleeps 1ms. Not thread-safe: one instance per loop.
 */
class SpinWait {
    private var _count = 0

    fun spinOnce() {
        if (_count < yieldThreshold && !isSingleProcessor) {
            // 4, 8, 16 ... 2048 spins
            for (i in 0 until (4 shl _count)) {
                Thread.onSpinWait()
            }
        } else if ((_count - yieldThreshold) % sleepEvery == sleepEvery - 1) {
            Thread.sleep(1)
        } else {
            Thread.yield()
        }
        // Stops counting at the limit so the count never overflows.
        if (_count < Int.MAX_VALUE) {
            _count++
        }
    }

    companion object {
        private const val yieldThreshold = 10
        private const val sleepEvery = 20

        /**
         * On one processor the thread being waited for cannot run while this one spins.
         */
        private val isSingleProcessor = Runtime.getRuntime().availableProcessors() == 1
    }
}
