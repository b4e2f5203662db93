/*
 * Checks that two OLAP servers hold the same cube. It first compares, position by position, the
 * measure names, the dimension names and each dimension's member list. If the cube has both
 * dimensions and measures, it then runs one identical full query on each server and walks the two
 * result streams in lockstep. The first difference found ends the check with a ComparisonException
 * whose message shows both servers' IPs, and success returns nothing.
 */
package kd.bos.olap.autoProxys

import kd.bos.olapServer.dataSources.SelectCommandInfo

class CubeComparison(private val server1: OlapServerHelper, internal val server2: OlapServerHelper) {
    fun compare(cubeName: String) {
        val c1 = server1.getCubeStructure(cubeName)
        val c2 = server2.getCubeStructure(cubeName)

        // 元数据比较
        metadataComparison(cubeName, c1, c2)

        // A cube with no dimensions or no measures gets only the metadata check, and no data is
        // queried.
        if (c1.dimensions.isEmpty() || c1.measures.isEmpty()) {
            return
        }

        // One query object is used for both servers, so both result sets have the same dimension
        // and measure columns in the same order.
        val query = SelectCommandInfo()
        query.dimensions.addAll(c1.dimensions.map { it.name })
        query.measures.addAll(c1.measures.map { it.name })
        query.excludeDynamicCalcResult = true
        server1.query(cubeName, query) { r1 ->
            server2.query(cubeName, query) { r2 ->
                var i = 0
                // Rows are paired by position, so the two servers must return the same rows in the
                // same order. If r2 runs out while r1 still has rows, server2 returned fewer rows.
                while (r1.next()) {
                    if (!r2.next()) {
                        throw ComparisonException(spliceMessage("cube(${cubeName})全查询数据量", ">${i - 2}行", "=${i - 2}行"))
                    }
                    i++
                    val v1 = r1.values
                    val v2 = r2.values
                    if (v1 != v2) {
                        throw ComparisonException(spliceMessage("cube(${cubeName})第${i - 2}行数据", v1, v2))
                    }
                }
                // Once r1 is exhausted, any row left in r2 means server2 returned more rows.
                if (r2.next()) {
                    throw ComparisonException(spliceMessage("cube(${cubeName})全查询数据量", "=${i - 2}行", ">${i - 2}行"))
                }
            }
        }
    }

    /**
     * Each size check runs before its index loop, so indexing into c2's lists and m2 stays within
     * range.
     */
    private fun metadataComparison(cubeName: String, c1: OlapServerHelper.JCube, c2: OlapServerHelper.JCube) {
        compareSize("cube(${cubeName})的度量值数量", c1.measures, c2.measures)
        var i = 0
        val l = c1.measures.size
        while (i < l) {
            if (c1.measures[i] != c2.measures[i]) {
                throw ComparisonException(spliceMessage("cube(${cubeName})的第[${i}]个度量值名称", c1.measures[i], c2.measures[i]))
            }
            i++
        }
        compareSize("cube(${cubeName})的维度数量", c1.dimensions, c2.dimensions)
        i = 0
        var j: Int
        val l1 = c1.dimensions.size
        while (i < l1) {
            if (c1.dimensions[i] != c2.dimensions[i]) {
                throw ComparisonException(spliceMessage("cube(${cubeName})的第[${i}]个维度名称", c1.dimensions[i], c2.dimensions[i]))
            }
            val m1 = c1.dimensions[i].members
            val m2 = c2.dimensions[i].members
            compareSize("维度(${cubeName}@${c1.dimensions[i]})的成员数量", m1, m2)
            j = 0
            val l2 = m1.size
            while (j < l2) {
                if (m1[j] != m2[j]) {
                    throw ComparisonException(spliceMessage("维度(${cubeName}@${c1.dimensions[i]})的第[${j}]个成员名称", m1[j], m2[j]))
                }
                j++
            }
            i++
        }
    }

    @Throws(ComparisonException::class)
    private fun compareSize(description: String, collection1: Collection<*>, collection2: Collection<*>) {
        if (collection1.size != collection2.size) {
            throw ComparisonException(spliceMessage(description, collection1.size, collection2.size))
        }
    }

    internal fun spliceMessage(description: String, content1: Any?, content2: Any?): String {
        return "${description}不一致，(${server1.serverIP}):[${content1}] (${server2.serverIP}):[${content2}]"
    }
}
