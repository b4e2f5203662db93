package kd.bos.olap.autoProxys

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature

import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.tools.JsonHelper

/**
 * Talks over HTTP to the server program at serverIP ("host:port"). A request the server answers with an
 * error throws a RuntimeException with the server's errorMsg.
 */
class OlapServerHelper(val serverIP: String) {

    fun getReplicationStatus(): String = request("/replicationStatus") { it.readText() }

    /**
     * The reports of the server whose tags do not include excludeTag.
     */
    fun getHealthReport(excludeTag: String): List<PlainHealthReport> {
        val reports = executeFunction(null, "getHealthReport", mapOf("excludeTag" to excludeTag))["reports"]
        return JsonHelper.mapper.readerFor(Array<PlainHealthReport>::class.java)
            .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .readValue<Array<PlainHealthReport>>(reports).toList()
    }

    fun commitHealthReport(report: HealthReport) {
        request("/healthReport/commit", body = JsonHelper.mapper.writeValueAsString(report)) { it.readText() }
    }

    fun solveAccessStrategy(tag: String) {
        request("/healthReport/solve", mapOf("tag" to tag), "") { it.readText() }
    }

    /**
     * Asks the server on each read.
     */
    val cubes: List<String>
        get() = request("/cubes") { JsonHelper.mapper.readValue(it, Array<String>::class.java) }.toList()

    fun getCubeStructure(cubeName: String): JCube {
        val cubeStructure = executeFunction(cubeName, "getCubeStructure", emptyMap())["cubeStructure"]
        return JsonHelper.mapper.readValue(cubeStructure, JCube::class.java)
    }

    /**
     * Runs the select command on the cube and hands the result to action line by line: the two head lines
     * (the select metadata and "dataValues":) come first, then one line for each row.
     */
    fun query(cubeName: String, query: SelectCommandInfo, action: (QueryReader) -> Unit) {
        request("/command", mapOf("cubeName" to cubeName), JsonHelper.mapper.writeValueAsString(query)) {
            action(QueryReader(it))
        }
    }

    private fun executeFunction(cubeName: String?, name: String, parameters: Map<String, String>): Map<String, String> {
        val command = mapOf("type" to "function.v1", "name" to name, "parameters" to parameters)
        val headers = if (cubeName == null) emptyMap() else mapOf("cubeName" to cubeName)
        val result = request("/command", headers, JsonHelper.mapper.writeValueAsString(command)) { it.readText() }
        @Suppress("UNCHECKED_CAST")
        return JsonHelper.mapper.readValue(result, Map::class.java) as Map<String, String>
    }

    /**
     * A request with a body is a POST, one without a GET.
     */
    private fun <T> request(path: String, headers: Map<String, String> = emptyMap(), body: String? = null, read: (BufferedReader) -> T): T {
        val connection = URL("http://$serverIP$path").openConnection() as HttpURLConnection
        try {
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val error = connection.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                throw RuntimeException("$serverIP$path: " + JsonHelper.mapper.readTree(error).path("errorMsg").asText())
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use(read)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * values is the text of the line that next() has read.
     */
    class QueryReader(private val reader: BufferedReader) {
        var values: String? = null
            private set

        fun next(): Boolean {
            values = reader.readLine()
            return values != null
        }
    }

    class JCube @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("dimensions") val dimensions: List<JDimension>,
        @JsonProperty("measures") val measures: List<JMeasure>
    )

    /**
     * Equal by name: the members are compared on their own.
     */
    class JDimension @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("members") val members: List<JMember>
    ) {
        override fun equals(other: Any?): Boolean = other is JDimension && other.name == name

        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String = name
    }

    data class JMeasure @JsonCreator constructor(@JsonProperty("name") val name: String) {
        override fun toString(): String = name
    }

    data class JMember @JsonCreator constructor(@JsonProperty("name") val name: String) {
        override fun toString(): String = name
    }
}
