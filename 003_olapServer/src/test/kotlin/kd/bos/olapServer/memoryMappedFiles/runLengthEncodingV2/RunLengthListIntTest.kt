/*
 * Checks that ints written through the mutable run-length list are read back unchanged, one by one
 * and in a batch, by the immutable list over the same two files. The writer opens both resources
 * writable, adds every value and forces them out. The reader then reopens both files read-only.
 * The writing block has to close before the reading block opens the files.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import java.nio.file.Path

import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunLengthListIntTest {
    @TempDir
    lateinit var root: Path

    /**
     * Long runs, then values that no longer form runs, and values that need 2 and 3 bytes, over more than
     * one segment: the reader of the written files gives every value back.
     */
    @Test
    fun writtenValuesReadBack() {
        // 171,300 values in all: 100,000 zeros, 0..299, 70,000 copies of 70,000 (above 65,535, so
        // more than 2 bytes), then 1000 values cycling 0,1000..6000.
        val values = IntArray(100_000) { 0 } + IntArray(300) { it } + IntArray(70_000) { 70_000 } + IntArray(1000) { it % 7 * 1000 }
        val rkPath = root.resolve("d.rk2").toString()
        val indexesPath = root.resolve("d.rk2Segment").toString()
        // add returns the index it stored the value at, so the assertion also checks that indexes
        // run 0..n-1 without gaps.
        RunLengthMutableListInt(ListMetadata(ByteBufferResource(indexesPath, false)), RunLengthMetadata(ByteBufferResource(rkPath, false))).use { list ->
            for ((i, value) in values.withIndex()) assertEquals(i, list.add(value))
            list.force()
        }
        // The true flag opens the same two paths read-only.
        RunLengthImmutableListInt(ListMetadata(ByteBufferResource(indexesPath, true)), RunLengthMetadata(ByteBufferResource(rkPath, true))).use { list ->
            assertEquals(values.size, list.count)
            assertArrayEquals(values, IntArray(values.size) { list[it] })
            val result = IntArray(200)
            // The last index is inclusive: 65,699 − 65,500 + 1 = 200, which fills result exactly
            // and matches copyOfRange(65_500, 65_700).
            list.batchGet(65_500, 65_699, result)
            assertArrayEquals(values.copyOfRange(65_500, 65_700), result)
        }
    }
}
