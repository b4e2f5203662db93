/*
 * Compares the cube lists of two servers. The counts must match, then the names must be equal at
 * each index, and each matched cube goes to one shared CubeComparison. The first mismatch at any
 * level ends the run with a ComparisonException.
 */
package kd.bos.olap.autoProxys

class DatabaseComparison(private val server1: OlapServerHelper, private val server2: OlapServerHelper) {

    fun compare() {
        val l1 = server1.cubes
        val l2 = server2.cubes
        if (l1.size != l2.size) {
            throw ComparisonException(spliceMessage("cubes数量", l1.size, l2.size))
        }

        val cubeComparison = CubeComparison(server1, server2)

        var i = 0
        val l = l1.size
        while (i < l) {
            if (l1[i] != l2[i]) {
                throw ComparisonException(spliceMessage("第[${i}]个cube名称", l1[i], l2[i]))
            }
            cubeComparison.compare(l1[i])
            i++
        }
    }

    private fun spliceMessage(description: String, content1: Any?, content2: Any?): String {
        return "${description}不一致，(${server1.serverIP}):[${content1}] (${server2.serverIP}):[${content2}]"
    }
}
