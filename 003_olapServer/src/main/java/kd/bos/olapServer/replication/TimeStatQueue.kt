/*
 * Records when each redo page starts and finishes, in a fixed ring of 1024*1024 slots, and reports
 * each finished page's elapsed milliseconds. setBegin and setEnd map a page LSN to a slot by its
 * page offset from first. setEnd also moves last forward, and timeStat scans from there back
 * toward first.
 */
package kd.bos.olapServer.replication

class TimeStatQueue(private val first: Long) {

    companion object {
        private const val capacity = 1024 * 1024
    }

    private val queue = Array(capacity) { TimeStatNode(0, 0) }

    private var last = first

    fun setBegin(page: Long) {
        if (page < first) {
            return
        }
        // Pages before first are ignored above. For example, page first+3*LSNPageSize lands in
        // slot 3, and so does the page capacity pages later, which overwrites it.
        val index = (page - first) / LSNPageSize % capacity
        queue[index.toInt()].begin = System.nanoTime()
    }

    fun setEnd(page: Long) {
        if (page < first) {
            return
        }
        val index = (page - first) / LSNPageSize % capacity
        queue[index.toInt()].end = System.nanoTime()
        last = page
    }

    val timeStat: ArrayList<Pair<Long, Long>> get() {
        val newLast = last
        var startDisplay = first
        val displayCapacity = capacity - 1024L
        // Only the newest capacity-1024 pages are reported, because older slots may already hold
        // wrapped, newer pages.
        if (startDisplay < last - displayCapacity * LSNPageSize) {
            ReplicationManager.logger.info { "丢失部分显示信息, last: $last" }
            startDisplay = last - displayCapacity * LSNPageSize
        }
        val ret = arrayListOf<Pair<Long, Long>>()
        for (i in startDisplay..newLast step LSNPageSize.toLong()) {
            val index = (i - first) / LSNPageSize % capacity
            // Slots that were never stamped keep 0 and are skipped. The nanoTime difference
            // divided by 1000000 is milliseconds.
            if (queue[index.toInt()].begin != 0L && queue[index.toInt()].end != 0L) {
                val diff = (queue[index.toInt()].end - queue[index.toInt()].begin) / 1000000
                ret.add(Pair(i, diff))
            }
        }
        return ret
    }

}
