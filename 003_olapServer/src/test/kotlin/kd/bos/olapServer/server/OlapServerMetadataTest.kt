/*
 * Tests that metadata commands sent to an OlapServer are kept on disk and that a rejected command
 * leaves the cube as it was. Each test builds the cube with TestCubes.createCube, which gives
 * dimensions Year and Account (a1, a2) and the measure FMONEY. It then sends updateMetadata JSON
 * commands. The results are read back through getMembers, getCubeMetadata and the getFactors and
 * getAggShieldRules functions. The first test closes its server and opens a second one on the same
 * root, so its checks pass only if the changes were persisted.
 */
package kd.bos.olapServer.server

import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OlapServerMetadataTest {
    /**
     * JUnit gives each test a fresh directory, so cubes never leak between tests, and both servers
     * in one test share it.
     */
    @TempDir
    lateinit var root: Path

    /** Creates a cube, alters it (a member, a measure), adds agg factors and an agg shield rule; all read back after a restart. */
    @Test
    fun createAndAlterCube() {
        // use closes the server at the end of the block, and the second server below opens only
        // after that close.
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            // The order matters: member a3 must exist before the AggFactor command names
            // cube1.Account.a3 as its owner.
            TestCubes.metadata(server, "cube1",
                    """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"cube1.Account","items":[{"name":"a3"}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"Measure","action":"create","ownerUniqueName":"cube1","name":"FQTY","dataType":"object"}""",
                    """{"type":"updateMetadata.v1","metadataType":"AggFactor","action":"create","ownerUniqueName":"cube1.Account.a3",
                        "items":[{"type":"aggFactor.v1","name":"a1"},{"type":"aggFactor.v1","name":"a2","aggOperator":"SUBTRACT"}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"AggShieldRule","action":"create","ownerUniqueName":"cube1",
                        "items":[{"type":"aggShieldRuleBlackList.v1","name":"noYear","dimensions":["Year"]}]}""")
        }
        OlapServer(root.toString()).use { server ->
            assertEquals(listOf("cube1"), server.getCubes())
            // a3 was created after createCube's a1 and a2, so it is expected last.
            assertEquals(listOf("a1", "a2", "a3"), server.getMembers("cube1", "Account").map { it["name"] }.toList())
            val structure = server.getCubeMetadata("cube1")
            // Matching the quoted names ties the check to whole JSON strings; FMONEY comes from
            // createCube and FQTY from the command above.
            assertTrue(structure.contains("\"FMONEY\"") && structure.contains("\"FQTY\""), structure)
            val factors = TestCubes.function(server, "cube1", "getFactors", "path" to "Account.a3")["result"]
            // a1 was sent with no aggOperator and is expected back as "+"; a2 was sent with
            // SUBTRACT and is expected back as "-".
            assertTrue(factors.contains("\"name\":\"a1\",\"operator\":\"+\"") && factors.contains("\"name\":\"a2\",\"operator\":\"-\""), factors)
            val rules = TestCubes.function(server, "cube1", "getAggShieldRules")["result"]
            assertTrue(rules.contains("noYear") && rules.contains("Year"), rules)
        }
    }

    /** A rejected metadata command (an unknown factor, a rule name used twice, a member created twice) changes nothing. */
    @Test
    fun rejectedCommandsChangeNothing() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            // noYear is created first so that the second command below reuses a name already
            // taken.
            TestCubes.metadata(server, "cube1",
                    """{"type":"updateMetadata.v1","metadataType":"AggShieldRule","action":"create","ownerUniqueName":"cube1",
                        "items":[{"type":"aggShieldRuleBlackList.v1","name":"noYear","dimensions":["Year"]}]}""")
            // Each command has its own cause to fail: a factor list that mixes the known a2 with
            // the unknown a9, a second rule named noYear, and a member a2 that already exists.
            for (json in listOf(
                    """{"type":"updateMetadata.v1","metadataType":"AggFactor","action":"create","ownerUniqueName":"cube1.Account.a1",
                        "items":[{"type":"aggFactor.v1","name":"a2"},{"type":"aggFactor.v1","name":"a9"}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"AggShieldRule","action":"create","ownerUniqueName":"cube1",
                        "items":[{"type":"aggShieldRuleBlackList.v1","name":"noYear","dimensions":["Account"]}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"cube1.Account","items":[{"name":"a2"}]}""")) {
                // Each command runs in its own assertThrows, so every one of them must throw.
                assertThrows(RuntimeException::class.java) { TestCubes.metadata(server, "cube1", json) }
            }
            assertEquals(listOf("a1", "a2"), server.getMembers("cube1", "Account").map { it["name"] }.toList())
            // Only the default entry remains on a1, so the valid factor a2 was not kept either:
            // the command is expected to apply all or nothing.
            assertEquals("[{\"name\":\"a1\",\"aggShieldRule\":\"all\"}]", TestCubes.function(server, "cube1", "getFactors", "path" to "Account.a1")["result"])
            val rules = TestCubes.function(server, "cube1", "getAggShieldRules")["result"]
            // The rule still names Year and not Account, so the second noYear neither replaced nor
            // merged into the first.
            assertTrue(rules.contains("Year") && !rules.contains("Account"), rules)
        }
    }
}
