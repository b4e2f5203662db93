/*
 * Tests how rows reach an OlapServer cube and how they come back out. Rows are written through
 * save.v1 or save.v3 commands, either from a line reader of JSON arrays or from an iterator of
 * object arrays. They are read through select.v3 into a string, an OutputStream or a per-row
 * consumer. The first test reopens the server on the same temporary root to check that the rows
 * persist. The helper rows() turns each result into a "year account value" string, so row order
 * and decimal scale do not affect the checks.
 */
package kd.bos.olapServer.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.math.BigDecimal
import java.nio.file.Path

import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OlapServerWriteQueryTest {
    @TempDir
    lateinit var root: Path

    /** Writes rows in the save.v3 form ("number:name", then the number), the save.v1 form and as value rows. */
    @Test
    fun writeFromReaderAndValueRows() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            val v3 = TestCubes.command<SaveCommandInfo>("""{"type":"save.v3","dimensions":["Year","Account"],"measures":["FMONEY"]}""")
            // In save.v3 a cell "n:name" defines number n for that dimension, and later rows may
            // give just n. Row two's Year 0 reuses FY2020, while "1:a2" defines Account number 1.
            // Numbers are counted per dimension, so 0 means FY2020 for Year and a1 for Account.
            server.write(v3, BufferedReader(StringReader("[\"0:FY2020\",\"0:a1\",1.5]\n[0,\"1:a2\",2.5]")), OlapSession("cube1"))
            TestCubes.write(server, "cube1", """["FY2021","a1",3]""")
            val v1 = TestCubes.command<SaveCommandInfo>("""{"type":"save.v1","dimensions":["Year","Account"],"measures":["FMONEY"]}""")
            // The iterator form takes values already parsed, so the measure is passed as a
            // BigDecimal instead of JSON text.
            server.write(v1, listOf(arrayOf<Any>("FY2021", "a2", BigDecimal("4.25"))).iterator(), OlapSession("cube1"))
        }
        OlapServer(root.toString()).use { server ->
            assertEquals(4L, server.getRowCount("cube1"))
            assertEquals(setOf("FY2020 a1 1.5", "FY2020 a2 2.5", "FY2021 a1 3", "FY2021 a2 4.25"), rows(server))
        }
    }

    /** A row with a save.v3 number never defined, or an unknown member name, is refused with a message naming it. */
    @Test
    fun undefinedMembersAreRefused() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            val v3 = TestCubes.command<SaveCommandInfo>("""{"type":"save.v3","dimensions":["Year","Account"],"measures":["FMONEY"]}""")
            val ex = assertThrows(RuntimeException::class.java) {
                // The first row defines Year 0 as FY2021 and Account 0 as a2. The second row's
                // Account 1 was never defined in this reader, so the exact message below is
                // expected.
                server.write(v3, BufferedReader(StringReader("[\"0:FY2021\",\"0:a2\",5]\n[0,1,6]")), OlapSession("cube1"))
            }
            assertEquals("Member number 1 is not defined for dimension Account.", ex.message)
            // save.v1 takes names, so an unknown name is refused by name instead of by number.
            val ex2 = assertThrows(RuntimeException::class.java) { TestCubes.write(server, "cube1", """["FY2021","a9",8]""") }
            assertTrue(ex2.message!!.contains("a9"), ex2.message)
        }
    }

    /** Queries the same rows to a string, to a stream and to a row consumer. */
    @Test
    fun queryToStringStreamAndConsumer() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            TestCubes.write(server, "cube1", """["FY2020","a1",12.5]""", """["FY2021","a2",3]""")
            val text = TestCubes.queryAll(server, "cube1")
            assertTrue(text.contains("FY2020") && text.contains("a2") && text.contains("12.5"), text)
            val stream = ByteArrayOutputStream().also { server.queryStream(select(), OlapSession("cube1"), it) }
            // queryStream is expected to write the same text that query returns as a string.
            assertEquals(text, stream.toString())
            assertEquals(setOf("FY2020 a1 12.5", "FY2021 a2 3"), rows(server))
        }
    }

    /** A dynamic member (a3 = a1 + a2) is computed on the measure the query names, also when it is not the cube's first. */
    @Test
    fun queryDynamicMemberOnSecondMeasure() {
        OlapServer(root.toString()).use { server ->
            TestCubes.createCube(server, "cube1")
            // a3 is marked dynamicCalc, and its factors a1 and a2 carry no operator, so they add.
            TestCubes.metadata(server, "cube1",
                    """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"cube1.Account","items":[{"name":"a3","properties":{"storageType":"dynamicCalc"}}]}""",
                    """{"type":"updateMetadata.v1","metadataType":"Measure","action":"create","ownerUniqueName":"cube1","name":"FQTY","dataType":"decimal"}""",
                    """{"type":"updateMetadata.v1","metadataType":"AggFactor","action":"create","ownerUniqueName":"cube1.Account.a3",
                        "items":[{"type":"aggFactor.v1","name":"a1"},{"type":"aggFactor.v1","name":"a2"}]}""")
            val save = TestCubes.command<SaveCommandInfo>("""{"type":"save.v1","dimensions":["Year","Account"],"measures":["FMONEY","FQTY"]}""")
            // Measures follow the order given in the command: a1 gets FMONEY 1 and FQTY 10, a2
            // gets 2 and 20.
            server.write(save, BufferedReader(StringReader("[\"FY2020\",\"a1\",1,10]\n[\"FY2020\",\"a2\",2,20]")), OlapSession("cube1"))
            val query = TestCubes.command<SelectCommandInfo>(
                    """{"type":"select.v3","dimensions":["Year","Account"],"measures":["FQTY"],"filter":[{"name":"Account","values":["a3"]}]}""")
            val rows = ArrayList<String>()
            server.query(query, OlapSession("cube1")) { rows.add("${it[1]} ${it[2]} ${BigDecimal(it[0].toString()).stripTrailingZeros().toPlainString()}") }
            // FQTY gives a3 = 10 + 20 = 30; using FMONEY, the first measure, would give 1 + 2 = 3.
            assertEquals(listOf("FY2020 a3 30"), rows)
        }
    }

    /**
     * There is no filter, so every stored row of FMONEY over Year and Account comes back.
     */
    private fun select() = TestCubes.command<SelectCommandInfo>("""{"type":"select.v3","dimensions":["Year","Account"],"measures":["FMONEY"]}""")

    /** The consumer gets the measures first, then the dimension members. */
    private fun rows(server: OlapServer): Set<String> {
        val rows = HashSet<String>()
        server.query(select(), OlapSession("cube1")) {
            // The value goes through toString and BigDecimal so any numeric type compares alike.
            // stripTrailingZeros turns 12.50 into 12.5, and toPlainString keeps 30 from printing
            // as 3E+1.
            rows.add("${it[1]} ${it[2]} ${BigDecimal(it[0].toString()).stripTrailingZeros().toPlainString()}")
        }
        return rows
    }
}
