/*
 * Calls each function of the server's default set through TestCubes.function on one cube. The cube
 * is prepared with a caption, a Year partition, an aggregated member, a shield rule and a warning
 * health report, so every function has something to return. Calls with an empty cube name run at
 * database level, and calls naming cube1 run at cube level. The test then checks one parameter
 * list and the exact set of function names.
 */
package kd.bos.olapServer.server

import java.nio.file.Path

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OlapServerFunctionsTest {
    @TempDir
    lateinit var root: Path

    /** Calls each function of the default set, at the level it supports, and reads its result. */
    @Test
    fun executeEachFunction() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            // Each command sets up the answer of one later call: the caption for getProperties,
            // Year for getPartition, member a3 aggregated from a1 for getFactors, and the noYear
            // rule for getAggShieldRules.
            TestCubes.metadata(server, "cube1",
                    """{"type":"updateMetadata.v1","metadataType":"Cube","action":"alter","name":"cube1","properties":{"caption":"Sales"}}""",
                    """{"type":"updateMetadata.v1","metadataType":"Partition","action":"repair","ownerUniqueName":"cube1","items":[{"name":"Year"}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"cube1.Account",
                        "items":[{"name":"a3","factors":[{"type":"aggFactor.v1","name":"a1"}]}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"AggShieldRule","action":"create","ownerUniqueName":"cube1",
                        "items":[{"type":"aggShieldRuleBlackList.v1","name":"noYear","dimensions":["Year"]}]}""")
            // A Warning report with no privilege code, present only so that getHealthReport has a
            // message to return.
            server.healthReports.commit(HealthReport("r1", null, "disk almost full", HealthReportLevel.Warning, 0))

            assertEquals("1", TestCubes.function(server, "", "getCubeCount")["cubeCount"])
            assertEquals("[\"cube1\"]", TestCubes.function(server, "", "getDBStructure")["cubes"])
            // At database level, an empty path lists the children of the root, which are the cube
            // names.
            assertEquals("cube1", TestCubes.function(server, "", "getMetadataNames", "path" to "", "children" to "true")["children"])
            // Children are joined by newlines. Removing \r makes the comparison independent of the
            // platform line separator.
            assertEquals("a1\na2\na3", TestCubes.function(server, "cube1", "getMetadataNames", "path" to "Account", "children" to "true")["children"].replace("\r", ""))
            assertEquals("Year", TestCubes.function(server, "cube1", "getPartition")["partition"])
            // The same caption is reachable from the database level by path cube1, and from the
            // cube level by an empty path.
            assertEquals("Sales", TestCubes.function(server, "", "getProperties", "path" to "cube1")["caption"])
            assertEquals("Sales", TestCubes.function(server, "cube1", "getProperties", "path" to "")["caption"])
            val factors = TestCubes.function(server, "cube1", "getFactors", "path" to "Account.a3")["result"]
            // The factor created with no operator is reported with "+".
            assertTrue(factors.contains("\"name\":\"a1\",\"operator\":\"+\""), factors)
            assertTrue(TestCubes.function(server, "cube1", "getAggShieldRules")["result"].contains("noYear"))
            assertTrue(TestCubes.function(server, "cube1", "getCubeStructure")["cubeStructure"].contains("\"name\":\"a3\""))
            // Compared with the global flag, so the test passes whether dynamic calculation is on
            // or off.
            assertEquals(dynamicCalcEnabled.toString(), TestCubes.function(server, "", "isEnableDynamic")["isEnable"])
            assertTrue(TestCubes.function(server, "", "getHealthReport", "excludeTag" to "")["reports"].contains("disk almost full"))
            // The traces include the thread running this test, because it is alive while the call
            // runs.
            assertTrue(TestCubes.function(server, "", "getThreadTraces")["result"].contains(Thread.currentThread().name))

            // Parameters are listed in declaration order.
            assertEquals(listOf("path", "children"), server.getFunctionInfo("getMetadataNames").parameters.map { it.name })
            // An exact set of 11 names, so any function added to or removed from the default set
            // must be reflected here.
            assertEquals(setOf("getCubeCount", "getMetadataNames", "getPartition", "getProperties", "getFactors", "isEnableDynamic",
                    "getAggShieldRules", "getCubeStructure", "getDBStructure", "getHealthReport", "getThreadTraces"),
                    server.getFunctionDefines().map { it.name }.toSet())
        }
    }
}
