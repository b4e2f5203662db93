/*
 * Backs up a cube from one server root into a byte stream and recovers it into a server on a
 * second, empty root. backupCube builds cube1 with two rows in the source root and runs backup.v1
 * into an in-memory stream. It also returns the cube's query text. Each test feeds those bytes,
 * whole or cut short, to recovery under the target root and compares the row count and query text
 * with the source.
 */
package kd.bos.olapServer.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Path

import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.server.TestCubes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CubeBackupRecoveryTest {
    @TempDir
    lateinit var source: Path

    @TempDir
    lateinit var target: Path

    /**
     * Every recovery call pairs this command with the backup bytes passed as an input stream, and
     * the command names cube1 as the cube to restore.
     */
    private val recoveryJson = """{"type":"recovery.v1","cubeName":"cube1","source":{"type":"direct.v1"}}"""

    /**
     * Backs cube1 (two rows, partitioned by Year when asked) up to a stream; returns the stream's bytes and the
     * cube's query text.
     */
    private fun backupCube(partitioned: Boolean = false): Pair<ByteArray, String> = OlapServer(source.toString()).use { server ->
        TestCubes.createCube(server, "cube1")
        // The partition metadata goes in before the writes, so both rows land in a cube already
        // partitioned by Year.
        if (partitioned) TestCubes.metadata(server, "cube1",
                """{"type":"updateMetadata.v1","metadataType":"Partition","action":"repair","ownerUniqueName":"cube1","items":[{"name":"Year"}]}""")
        TestCubes.write(server, "cube1", """["FY2020","a1",12.5]""", """["FY2021","a2",3]""")
        val stream = ByteArrayOutputStream()
        val backup = TestCubes.command<BackupCommandInfo>("""{"type":"backup.v1","target":{"type":"direct.v1"}}""")
        server.backup(backup, OlapSession("cube1"), stream)
        // The query text is taken while the source server is still open, so the tests can compare
        // the recovered rows against it.
        stream.toByteArray() to TestCubes.queryAll(server, "cube1")
    }

    @Test
    fun backupToStreamAndRecoverIntoNewRoot() {
        val (bytes, rows) = backupCube()
        OlapServer(target.toString()).use { server ->
            server.recovery(TestCubes.command<RecoveryCommandInfo>(recoveryJson), OlapSession("cube1"), ByteArrayInputStream(bytes))
            assertEquals(listOf("cube1"), server.getCubes())
            // Two rows: FY2020/a1 and FY2021/a2, as written by backupCube.
            assertEquals(2L, server.getRowCount("cube1"))
            assertEquals(rows, TestCubes.queryAll(server, "cube1"))
            // the recovered cube takes further writes
            TestCubes.write(server, "cube1", """["FY2020","a2",7]""")
            // FY2020/a2 is a key that was not in the backup, so this write adds a third row.
            assertEquals(3L, server.getRowCount("cube1"))
        }
    }

    /** A partitioned cube is backed up in the v4 form, its keys by partition. */
    @Test
    fun partitionedCubeRecoversTheSameRows() {
        val (bytes, rows) = backupCube(partitioned = true)
        // The first fileHeaderLen bytes of the stream, read as text, hold the format header.
        assertEquals(BackupConstant.backupFileHeader_v4, String(bytes, 0, BackupConstant.fileHeaderLen))
        OlapServer(target.toString()).use { server ->
            server.recovery(TestCubes.command<RecoveryCommandInfo>(recoveryJson), OlapSession("cube1"), ByteArrayInputStream(bytes))
            assertEquals(2L, server.getRowCount("cube1"))
            assertEquals(rows, TestCubes.queryAll(server, "cube1"))
        }
    }

    @Test
    fun streamEndingInItsManifestFailsAndLeavesNoCubeBehind() {
        val (bytes, rows) = backupCube()
        OlapServer(target.toString()).use { server ->
            val recovery = TestCubes.command<RecoveryCommandInfo>(recoveryJson)
            // 40 bytes: the header, the version, the file count and the start of the manifest
            assertThrows<Exception> {
                server.recovery(recovery, OlapSession("cube1"), ByteArrayInputStream(bytes.copyOf(40)))
            }
            assertEquals(emptyList<String>(), server.getCubes())
            // Besides the empty cube list, the root must hold no cube1 folder left by the failed
            // attempt.
            assertFalse(target.resolve("cube1").toFile().exists())
            // the name is free again: the whole stream recovers
            server.recovery(recovery, OlapSession("cube1"), ByteArrayInputStream(bytes))
            assertEquals(rows, TestCubes.queryAll(server, "cube1"))
        }
    }
}
