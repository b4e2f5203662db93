/*
 * Checks the two plugins that HttpOlapServer adds at start, through plain writes. Holmes must
 * delay writes to traced cells. Audit must post the rows of a write that carries extended
 * properties to an Elasticsearch endpoint, and nothing for a plain write.
 */
package kd.bos.olap.server

import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import stubs.ElasticsearchStandIn

/** The plugins the server joins at its start (Holmes, Audit), driven through HTTP. */
class ServerPluginsTest {
    @TempDir
    lateinit var root: Path

    private fun millisOf(action: () -> Unit): Long {
        val start = System.currentTimeMillis()
        action()
        return System.currentTimeMillis() - start
    }

    @Test
    fun holmesHoldsWritesToTracedCells() {
        TestServer(root).use { s ->
            s.createCube("c1")
            // Traces the single cell FY2020, a1, whose members are joined by a tab.
            s.function("c1", "setTraceCells", """{"cells":"FY2020\ta1"}""")
            assertTrue(millisOf { s.write("c1", """["FY2021","a2",1]""") } < 10000)
            // Only the write to the traced cell is held, here for at least 19 seconds; an empty
            // cells value lifts the hold again.
            assertTrue(millisOf { s.write("c1", """["FY2020","a1",2]""") } >= 19000)
            s.function("c1", "setTraceCells", """{"cells":""}""")
            assertTrue(millisOf { s.write("c1", """["FY2020","a1",3]""") } < 10000)
        }
    }

    @Test
    fun auditSendsTheRowsOfAnAuditedWrite() {
        ElasticsearchStandIn().use { es ->
            TestServer(root, "AuditIp" to "127.0.0.1", "AuditPort" to es.port.toString()).use { s ->
                s.createCube("c1")
                // The extProperties reach Audit through the command's first line as eventId and
                // auditIndex.
                s.write("c1", """["FY2020","a1",12.5]""", """["FY2021","a2",3]""",
                        extra = ""","extProperties":{"eventId":"e1","auditIndex":"audit"}""")
                s.write("c1", """["FY2020","a2",1]""")
            }
            // Two documents, one per row of the first write; the second write, without
            // extProperties, sends none.
            assertEquals(2, es.documents.size, es.documents.toString())
            assertTrue(es.documents.all { it["eventId"] == "e1" && it["_index"] == "audit" }, es.documents.toString())
            assertEquals(setOf("FY2020", "FY2021"), es.documents.map { it["Year"] }.toSet())
        }
    }
}
