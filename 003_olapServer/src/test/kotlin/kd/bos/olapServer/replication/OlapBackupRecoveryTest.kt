/*
 * Covers backup and recovery between two servers that share only folders on disk. In the first
 * test a master writes rows and takes a total backup, then an increment backup after one more row.
 * A separate node then restores from the master's backup folder and must return the same rows. The
 * second test checks the status rules: backup without replication is refused, and recovery on a
 * running master is refused without changing its status.
 */
package kd.bos.olapServer.replication

import java.nio.file.Files
import java.nio.file.Path

import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.TestCubes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Bounds the whole class at 120 seconds, so a hung replication thread fails the test instead of
 * blocking the build.
 */
@Timeout(120)
class OlapBackupRecoveryTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A master takes a total backup, then a row more and an increment backup; a new node with replication off
     * recovers from the master's backup folder: the total backup is restored and the increment's redo replayed.
     */
    @Test
    fun totalAndIncrementBackupRecoverIntoNewRoot() {
        val masterFolder = dir.resolve("master")
        val masterConf = ReplicationNode.writeConf(masterFolder, 1, ReplicationNode.freePort(), master = true, slave = false)
        // rows is the last expression of the use block, the master's full query result taken after
        // both backups. The recovered node is compared with it later.
        val rows = OlapServer(masterFolder.resolve("root").toString()).use { master ->
            master.initReplication(masterConf, ReplicationContext(0))
            TestCubes.createCube(master, "cube1")
            TestCubes.write(master, "cube1", """["FY2020","a1",12.5]""", """["FY2021","a2",3]""")
            // The total backup holds the two rows written so far.
            master.backupOlap(BackupType.Total)
            TestCubes.write(master, "cube1", """["FY2020","a2",7]""")
            // Only the row written after the total backup is left for the increment to carry.
            master.backupOlap(BackupType.Increment)
            val records = master.getBackupRecords()
            assertEquals(2, records.size, records.toString())
            // Records come back oldest first, and their names end in the backup type.
            assertTrue(records[0].endsWith("-total") && records[1].endsWith("-increment"), records.toString())
            TestCubes.queryAll(master, "cube1")
        }

        val nodeFolder = dir.resolve("node")
        // A different serverId, with master and slave both off, so the node runs without
        // replication.
        val nodeConf = ReplicationNode.writeConf(nodeFolder, 2, ReplicationNode.freePort(), master = false, slave = false)
        OlapServer(nodeFolder.resolve("root").toString()).use { node ->
            node.initReplication(nodeConf, ReplicationContext(0))
            // Reads the backup folder that writeConf created for the master and that both backups
            // wrote into.
            node.recoveryOlap(masterFolder.resolve("backup").toString())
            assertEquals(ReplicationStatus.None, node.getReplicationStatus())
            // 3 = the 2 rows restored from the total backup + 1 row replayed from the increment.
            assertEquals(3L, node.getRowCount("cube1"))
            assertEquals(rows, TestCubes.queryAll(node, "cube1"))
        }
    }

    /** A total backup needs a master or a slave; a total recovery is refused on a running master. */
    @Test
    fun backupAndRecoveryRefuseTheWrongStatus() {
        val plain = Files.createDirectories(dir.resolve("plain"))
        // This server never calls initReplication, so it is neither master nor slave and the total
        // backup throws.
        OlapServer(plain.toString()).use { server ->
            assertThrows<RuntimeException> { server.backupOlap(BackupType.Total) }
        }
        val masterFolder = dir.resolve("master")
        val masterConf = ReplicationNode.writeConf(masterFolder, 1, ReplicationNode.freePort(), master = true, slave = false)
        OlapServer(masterFolder.resolve("root").toString()).use { master ->
            master.initReplication(masterConf, ReplicationContext(0))
            // Recovering into a running master throws, and the next assertion checks that the
            // failed attempt left it Master.
            assertThrows<RuntimeException> { master.recoveryOlap(masterFolder.resolve("backup").toString()) }
            assertEquals(ReplicationStatus.Master, master.getReplicationStatus())
        }
    }
}
