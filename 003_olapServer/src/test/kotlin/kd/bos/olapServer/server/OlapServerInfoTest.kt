/*
 * Checks the server's cube information calls and how health reports guard writes. The first test
 * builds a cube, changes its caption and writes three rows, then reads back its names, metadata
 * JSON, members, row count, version and properties. The second test commits error reports with the
 * Write privilege code and expects writes to throw while each report is open. It solves each one
 * by id or by tag before writing again, and reads stay allowed throughout. The third test only
 * checks that the free-space check passes on the machine running it.
 */
package kd.bos.olapServer.server

import java.nio.file.Path

import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OlapServerInfoTest {
    @TempDir
    lateinit var root: Path

    /** The cube information calls answer from the cube's metadata and data. */
    @Test
    fun cubeInformation() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            TestCubes.metadata(server, "cube1",
                    """{"type":"updateMetadata.v1","metadataType":"Cube","action":"alter","name":"cube1","properties":{"caption":"Sales"}}""")
            // Taken after the caption change but before the rows, so the later comparison shows
            // that writing alone raises the version.
            val before = server.getTransactionVersion("cube1")
            TestCubes.write(server, "cube1", """["FY2020","a1",1]""", """["FY2020","a2",2]""", """["FY2021","a1",3]""")

            assertEquals(listOf("cube1"), server.getCubes())
            // The metadata JSON is compared as an exact string, so key order and member order are
            // fixed by this assertion.
            assertEquals("""{"name":"cube1","dimensions":[{"name":"Year","members":[{"name":"FY2020"},{"name":"FY2021"}]},""" +
                    """{"name":"Account","members":[{"name":"a1"},{"name":"a2"}]}],"measures":[{"name":"FMONEY"}]}""",
                    server.getCubeMetadata("cube1"))
            // getMembers yields one map per member, in creation order.
            assertEquals(listOf(mapOf("name" to "FY2020"), mapOf("name" to "FY2021")), server.getMembers("cube1", "Year").toList())
            assertEquals(3L, server.getRowCount("cube1"))
            assertTrue(server.getTransactionVersion("cube1") > before)
            val properties = server.getCubeProperties("cube1")
            assertEquals("cube1", properties["name"])
            assertEquals("Sales", properties["caption"])
        }
    }

    /** A report that forbids writing blocks writes until it is solved, by id or by tag, also when its message is empty. */
    @Test
    fun healthReportBlocksWriteUntilSolved() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            // Passing the Write privilege code is what makes this report block writes; the
            // report's message becomes the exception message.
            server.healthReports.commit(HealthReport("r1", null, "disk is failing", HealthReportLevel.Error, PrivilegeType.Write.code))
            val ex = assertThrows(RuntimeException::class.java) { TestCubes.write(server, "cube1", """["FY2020","a1",1]""") }
            assertEquals("disk is failing", ex.message)
            // Only writing is refused; queries still run while the report is open.
            assertTrue(TestCubes.queryAll(server, "cube1").isNotEmpty())
            server.healthReports.solveById("r1", null)
            TestCubes.write(server, "cube1", """["FY2020","a1",1]""")

            // This report belongs to cube1, so solving it by id has to name the same cube.
            server.healthReports.commit(HealthReport("r2", "cube1", "cube is damaged", HealthReportLevel.Error,
                    setOf("repair"), null, PrivilegeType.Write.code, null))
            assertThrows(RuntimeException::class.java) { TestCubes.write(server, "cube1", """["FY2020","a2",2]""") }
            server.healthReports.solveById("r2", "cube1")
            // Tagged replication, so solveByTag clears it without knowing its id.
            server.healthReports.commit(HealthReport("r3", null, "replication broken", HealthReportLevel.Error,
                    setOf("replication"), null, PrivilegeType.Write.code, null))
            assertThrows(RuntimeException::class.java) { TestCubes.write(server, "cube1", """["FY2020","a2",2]""") }
            server.healthReports.solveByTag("replication")
            // An empty message still blocks, so blocking depends on the privilege code and not on
            // the text.
            server.healthReports.commit(HealthReport("r4", null, "", HealthReportLevel.Error, PrivilegeType.Write.code))
            assertThrows(RuntimeException::class.java) { TestCubes.write(server, "cube1", """["FY2020","a2",2]""") }
            server.healthReports.solveById("r4", null)
            TestCubes.write(server, "cube1", """["FY2020","a2",2]""")
            // 2 rows: FY2020/a1 written after r1 was solved, and FY2020/a2 written last. None of
            // the refused writes added a row.
            assertEquals(2L, server.getRowCount("cube1"))
        }
    }

    /** The free space of this machine's disk lets commands run. */
    @Test
    fun checkExecuteByFreeSpace() {
        OlapServer(root.toString()).use { server ->
            server.checkExecuteByFreeSpace()
        }
    }
}
