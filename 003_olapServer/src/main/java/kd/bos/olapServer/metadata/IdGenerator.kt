/*
 * Assigns integer ids to new cubes, reading the cube metadata under rootPath again on every call;
 * calls are serialized on the instance.
 */
package kd.bos.olapServer.metadata

import java.util.BitSet
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder

class IdGenerator(private val rootPath: String) {

    private var maxId = 0

    init {
        // 读取初始编号
        val indexBuilder = OlapMetadataBuilder.readFrom(rootPath)
        indexBuilder.cubes.forEach {
            maxId = maxId.coerceAtLeast(it.id)
        }
    }

    /**
     * 获取下一个可用id 
     */
    fun assignNextId(): Int = synchronized(this) {
        // Normal mode rescans the stored cubes and returns the highest id plus one, so ids 3 and 7
        // give 8.
        if (this.maxId < Int.MAX_VALUE) {
            this.maxId = 0
            OlapMetadataBuilder.readFrom(rootPath).let { indexBuilder ->
                indexBuilder.cubes.forEach {
                    this.maxId = this.maxId.coerceAtLeast(it.id)
                }
            }
            this.maxId++
            return this.maxId
        } else {
            // Once maxId reaches Int.MAX_VALUE, this branch never changes it again. Later calls
            // therefore return the lowest unused id from 1 upward, so used ids 1, 2 and 4 give 3.
            val indexBuilder = OlapMetadataBuilder.readFrom(rootPath)
            require(indexBuilder.cubes.size < Int.MAX_VALUE) { "id耗尽" }
            val idMap = BitSet(this.maxId)
            indexBuilder.cubes.forEach {
                if (it.id > 0) idMap.set(it.id)
            }
            return idMap.nextClearBit(1)
        }
    }
}
