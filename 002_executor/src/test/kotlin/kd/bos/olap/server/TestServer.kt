package kd.bos.olap.server

import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue

/** Test helper: an HttpOlapServer on a root folder and port 0. */
class TestServer(root: Path, vararg settings: Pair<String, String>) : TestClient(), Closeable {
    val server = HttpOlapServer(root.toString(), 0, Properties().apply { settings.forEach { setProperty(it.first, it.second) } })

    override val port: Int get() = server.port

    override fun close() = server.close()
}

/** Test helper: the server program run as users run it, in a child JVM on a root folder and port 0; its port is what it prints. */
class ChildServer(root: Path, log: Path) : TestClient(), Closeable {
    val process: Process = ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            HttpOlapServer::class.java.name, root.toString(), "0").redirectErrorStream(true).redirectOutput(log.toFile()).start()

    override val port: Int

    init {
        val deadline = System.currentTimeMillis() + 60_000
        var found: String? = null
        while (found == null) {
            assertTrue(process.isAlive && System.currentTimeMillis() < deadline) { "the server did not start: " + Files.readString(log) }
            Thread.sleep(100)
            found = Regex("listening on port (\\d+)").find(Files.readString(log))?.groupValues?.get(1)
        }
        port = found.toInt()
    }

    /** Stops the program as SIGTERM does. */
    override fun close() {
        process.destroy()
        process.waitFor(60, TimeUnit.SECONDS)
    }
}

/** Test helper: the HTTP requests a client sends the server program. */
abstract class TestClient {
    abstract val port: Int

    class Answer(val code: Int, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    /** A request with a body is a POST, one without a GET. */
    fun request(path: String, headers: Map<String, String> = emptyMap(), body: ByteArray? = null): Answer {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        try {
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val stream = if (code == HttpURLConnection.HTTP_OK) connection.inputStream else connection.errorStream
            return Answer(code, stream.use { it.readBytes() })
        } finally {
            connection.disconnect()
        }
    }

    /** POSTs the text and returns the answer, failing unless it is 200. */
    fun post(path: String, headers: Map<String, String>, body: String): String {
        val answer = request(path, headers, body.toByteArray(Charsets.UTF_8))
        assertEquals(200, answer.code, answer.text)
        return answer.text
    }

    fun command(cube: String?, json: String): String = post("/command", if (cube == null) emptyMap() else mapOf("cubeName" to cube), json)

    fun function(cube: String?, name: String, parameters: String = "{}"): String =
            command(cube, """{"type":"function.v1","name":"$name","parameters":$parameters}""")

    /** Creates a cube with the dimensions Year (FY2020, FY2021) and Account (a1, a2) and the decimal measure FMONEY. */
    fun createCube(cube: String) = listOf(
            """{"type":"updateMetadata.v1","metadataType":"Cube","action":"create","name":"$cube"}""",
            """{"type":"updateMetadata.v1","metadataType":"Dimension","action":"create","ownerUniqueName":"$cube","name":"Year"}""",
            """{"type":"updateMetadata.v1","metadataType":"Dimension","action":"create","ownerUniqueName":"$cube","name":"Account"}""",
            """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"$cube.Year","items":[{"name":"FY2020"},{"name":"FY2021"}]}""",
            """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"$cube.Account","items":[{"name":"a1"},{"name":"a2"}]}""",
            """{"type":"updateMetadata.v1","metadataType":"Measure","action":"create","ownerUniqueName":"$cube","name":"FMONEY","dataType":"decimal"}""")
            .forEach { assertEquals("true", command(cube, it)) }

    /** Writes value rows (Year, Account, FMONEY) through /write; extra goes into the save command's JSON. */
    fun write(cube: String, vararg rows: String, extra: String = ""): String =
            post("/write", mapOf("cubeName" to cube),
                    """{"type":"save.v1","dimensions":["Year","Account"],"measures":["FMONEY"]$extra}""" + "\n" + rows.joinToString("\n"))

    fun queryAll(cube: String): String = command(cube, """{"type":"select.v3","dimensions":["Year","Account"],"measures":["FMONEY"]}""")
}
