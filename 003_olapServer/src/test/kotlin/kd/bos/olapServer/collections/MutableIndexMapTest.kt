/*
 * Checks that MutableIndexMap, stored in three files under a temp folder (buckets, entries and
 * UUID keys), gives each new key the next index and keeps it. getOrAdd returns -(index + 1) for a
 * key it adds and the plain index for a key it already holds.
 */
package kd.bos.olapServer.collections

import java.nio.file.Path
import java.util.UUID

import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer.memoryMappedFiles.MutableListUUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MutableIndexMapTest {
    @TempDir
    lateinit var root: Path

    private fun open() = MutableIndexMap<UUID>(
            MutableArrayInt(ArrayMetadata(root.resolve("buckets.dat").toString())),
            MutableListEntry(ListMetadata(root.resolve("entries.dat").toString())),
            MutableListUUID(ListMetadata(root.resolve("keys.dat").toString())))

    /** Each key keeps the index of its first insertion, through bucket resizes and a reopening of its files. */
    @Test
    fun keysKeepTheirIndexes() {
        // The second half of each UUID is its position, so all 5000 keys are distinct.
        val keys = List(5000) { UUID(it.toLong() * 7919, it.toLong()) }
        open().use { map ->
            for ((i, key) in keys.withIndex()) assertEquals(-(i + 1), map.getOrAdd(key))
            for ((i, key) in keys.withIndex()) assertEquals(i, map.getOrAdd(key))
            map.force()
        }
        open().use { map ->
            assertEquals(keys.size, map.count)
            for ((i, key) in keys.withIndex()) {
                assertEquals(i, map.getKeyIndex(key))
                assertEquals(key, map.getKey(i))
            }
            assertTrue(map.getKeyIndex(UUID(1, 1)) < 0)
            // UUID(1, 1) is new, so it gets the next index, 5000, returned as -5001.
            assertEquals(-(keys.size + 1), map.getOrAdd(UUID(1, 1)))
        }
    }
}
