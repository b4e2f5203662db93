// Stand-in for an Elasticsearch server, which can't be had here: a plain HTTP server on a loopback port that
// answers what the Audit plugin's high-level client sends (the version check at the root and _bulk index
// requests) and keeps every document it receives in `documents`. Not Elasticsearch: no search, no storage.
package stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ElasticsearchStandIn(port: Int = 0) : Closeable {
    private val mapper = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Each document received, with the index it was sent to under "_index". */
    val documents = CopyOnWriteArrayList<Map<String, Any?>>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/" -> reply(exchange, 200, mapOf("name" to "stand-in", "cluster_name" to "stand-in",
                    "version" to mapOf("number" to "7.10.2", "build_flavor" to "default", "lucene_version" to "8.7.0",
                            "minimum_wire_compatibility_version" to "6.8.0",
                            "minimum_index_compatibility_version" to "6.0.0-beta1"),
                    "tagline" to "You Know, for Search"))
            path.endsWith("/_bulk") -> bulk(exchange)
            else -> reply(exchange, 404, mapOf("error" to "no handler for $path", "status" to 404))
        }
    }

    private fun bulk(exchange: HttpExchange) {
        val lines = exchange.requestBody.bufferedReader().readLines().filter { it.isNotBlank() }
        val items = ArrayList<Map<String, Any?>>()
        var i = 0
        while (i + 1 < lines.size) {
            val action = mapper.readTree(lines[i]).fields().next()
            val meta = action.value as ObjectNode
            val index = meta.path("_index").asText()
            val id = meta.path("_id").asText(null) ?: "doc-${documents.size + 1}"
            @Suppress("UNCHECKED_CAST")
            val source = mapper.readValue(lines[i + 1], Map::class.java) as Map<String, Any?>
            documents.add(source + ("_index" to index))
            println("stand-in indexed into $index: ${lines[i + 1]}")
            items.add(mapOf(action.key to mapOf("_index" to index, "_type" to "_doc", "_id" to id, "_version" to 1,
                    "result" to "created", "_shards" to mapOf("total" to 1, "successful" to 1, "failed" to 0),
                    "_seq_no" to documents.size - 1, "_primary_term" to 1, "status" to 201)))
            i += 2
        }
        reply(exchange, 200, mapOf("took" to 1, "errors" to false, "items" to items))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.responseHeaders.add("X-Elastic-Product", "Elasticsearch")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        /** Starts the stand-in on the port given (9200 by default) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ElasticsearchStandIn(args.firstOrNull()?.toInt() ?: 9200)
            println("Elasticsearch stand-in listening on 127.0.0.1:${standIn.port}")
        }
    }
}
