/*
 * Records cube write changes as audit documents in an Elasticsearch index. The workspace-level
 * Audit plugin reads the server settings and creates a CubeAuditPlugin for each cube. Whenever an
 * input row writer is being created, the cube plugin checks the current command's extended
 * properties for an eventId and an auditIndex. If both are present, it registers a factory that
 * uses a lazily built REST client. The factory's observers turn each added or updated cell into a
 * map of dimension names to member names, plus the new value and a timestamp. They queue these
 * maps in one shared bulk request, which the factory's onForce sends.
 */
package kd.bos.olapServer.plugins

import java.io.Closeable
import java.math.BigDecimal
import java.util.Date
import java.util.HashMap

import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.storages.ICubeDataObserverFactory
import kd.bos.olapServer.storages.plugins.CommandExtendContext
import kd.bos.olapServer.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.tools.DecimalTools

import org.apache.http.HttpHost
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder
import org.decimal4j.immutable.Decimal6f
import org.elasticsearch.action.bulk.BulkRequest
import org.elasticsearch.action.index.IndexRequest
import org.elasticsearch.action.support.WriteRequest
import org.elasticsearch.client.RequestOptions
import org.elasticsearch.client.RestClient
import org.elasticsearch.client.RestHighLevelClient
import org.elasticsearch.common.xcontent.XContentType

// The plugin is enabled only when an audit server address is configured.
class Audit(context: OlapWorkspacePluginContext, properties: Map<String,String>)
    : OlapWorkspaceBasicPlugin<Audit.CubeAuditPlugin>(context, properties["AuditIp"]?.isNotEmpty()?:false) {
    /**
     * This and CubeAuditPlugin.key both return the same class object, so the workspace plugin and
     * its cube plugins share one key.
     */
    override val cubePluginKey: Any get() = pluginKey
    companion object {
        private val pluginKey = CubeAuditPlugin::class.java
    }
    private val auditIp: String? = properties["AuditIp"]
    /**
     * The port falls back to 9200 when AuditPort is missing or not an integer; for example, "abc"
     * gives 9200.
     */
    private val auditPort = properties["AuditPort"]?.toIntOrNull()?:9200
    private val auditUser: String? = properties["AuditUser"]
    private val auditPassword: String? = properties["AuditPassword"]

    init {
        // The target host and user are logged at construction, but the password is not.
        println("ES Server ip   : $auditIp:$auditPort  user:$auditUser")
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext) = CubeAuditPlugin(context)
    inner class CubeAuditPlugin(ctx: CubeWorkspacePluginContext) : CubeWorkspacePlugin(ctx),Closeable {
        override val key: Any? get() = pluginKey

        init {
            // A factory is registered only when the current command carries audit properties;
            // otherwise this writer is not observed at all.
            ctx.inputRowWriterCreating += { _, e ->
                createDataObserver()?.let {
                    e.registerObserverFactory(it)
                }
            }

        }
        private fun createDataObserver(): AuditDataObserverFactory? {
            // The properties come from the command context of the current call. With no context,
            // or with empty properties, auditing is skipped for this writer.
            val exProperties = OlapContext.tryGetContext(CommandExtendContext::class.java)?.extProperties
            if(exProperties.isNullOrEmpty()) return null
            val eventId = exProperties["eventId"]
            val indexName = exProperties["auditIndex"]
            if(eventId.isNullOrEmpty()|| indexName.isNullOrEmpty())
                return null
            // The client is built on first use and then reused by later writers of this cube
            // plugin. auditIp!! assumes AuditIp is set, which is the same condition passed to the
            // base class as the enabled flag.
            val client = _client ?:
                createRestHighLevelClient(auditIp!!,auditPort,auditUser,auditPassword).also {
                    _client = it
                }
            return AuditDataObserverFactory(client, context, eventId,indexName)
        }

        private var _client:RestHighLevelClient? = null

        private fun createRestHighLevelClient(
            ip:String, port:Int,username: String?,password: String?
        ):RestHighLevelClient{
            // Credentials are used only when both user and password are given. If either is null,
            // the client connects without authentication.
            return if (username != null && password != null) {
                val credentialsProvider = BasicCredentialsProvider()
                credentialsProvider.setCredentials(AuthScope.ANY , UsernamePasswordCredentials(username, password))
                RestHighLevelClient(
                    RestClient.builder(HttpHost(ip, port))
                        .setHttpClientConfigCallback { httpClientBuilder: HttpAsyncClientBuilder ->
                            httpClientBuilder.disableAuthCaching()
                            // Auth caching is turned off, and the credentials apply to any host
                            // and realm through AuthScope.ANY.
                            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
                        }
                )
            } else {
                RestHighLevelClient(
                    RestClient.builder(HttpHost(ip, port, "http"))
                )
            }
        }

        override fun close() {
            // This does nothing if no audited write ever created the client.
            _client?.close()
        }
    }

    class AuditDataObserverFactory(private val client: RestHighLevelClient, private val ctx: CubeWorkspacePluginContext, private val eventId: String, private val indexName: String) : ICubeDataObserverFactory {
        /**
         * Every observer from this factory appends to this single request, so changes from all
         * partitions go out in one batch. IMMEDIATE refresh makes the documents searchable once
         * the bulk call returns.
         */
        private val bulkRequest = BulkRequest().apply {
            setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
        }
        override fun create(cubeId: Int, partitionId: Int, tid: Long): IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>? {
            // Each observer gets its own input row from ctx, which it uses to translate key
            // positions into names.
            return AuditDataObserver(bulkRequest, ctx.createInputRow(),eventId,indexName)
        }
        override fun onForce() {
             // An empty batch is not sent.
             if( bulkRequest.requests().isNotEmpty())
                client.bulk(bulkRequest,RequestOptions.DEFAULT)
        }
    }

    class AuditDataObserver(private val bulkRequest: BulkRequest,
                            private val row: IInputRow,
                            private val eventId:String,
                            private val indexName: String
    ) : IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {

        /**
         * This is captured once per observer, so every document from one observer has the same
         * created time.
         */
        private val now = Date()
        /**
         * This buffer is reused across calls to avoid allocating one per Decimal6f value.
         */
        private val sb = StringBuilder()
        private fun setKey(json:HashMap<String,Any?>,key: IDimensionKeys) {
            // Each key position is loaded into the row so the row can report its dimension and
            // member names. A three-dimension key adds three fields.
            for (i in 0 until key.count) {
                row.setDimensionValue(i, key[i])
                json[row.getDimensionName(i)] = row.getMemberName(i)
            }
        }

        override fun onAdded(addIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
            val data = HashMap<String,Any?>()
            data["eventId"] = eventId
            setKey(data,key)
            data["newValue"] = measureToString(value)
            data["created"] = now
            bulkRequest.add(IndexRequest(indexName).type("_doc")
                .source(data,XContentType.JSON))
        }

        private fun measureToString(value: IMeasureValues): Any? {
            // Only the first measure is recorded. For example, BigDecimal 1E+3 becomes "1000", and
            // types other than Decimal6f and BigDecimal are stored as they are.
            return when(val m = value[0]) {
                is Decimal6f -> {
                    sb.setLength(0)
                    DecimalTools.toString(m, sb)
                    sb.toString()
                }
                is BigDecimal -> {
                    m.toPlainString()
                }
                else -> {
                    m
                }
            }
        }

        /**
         * Updates produce the same document shape as additions. The previous value is not
         * included.
         */
        override fun onUpdated(updateIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
            val data = HashMap<String,Any?>()
            data["eventId"] = eventId
            setKey(data,key)
            data["newValue"] = measureToString(value)
            data["created"] = now
            bulkRequest.add(IndexRequest(indexName).type("_doc")
                .source(data,XContentType.JSON))
        }
        /**
         * Sending is left to the factory's onForce, so there is nothing to flush here.
         */
        override fun onForce() {
        }
    }
}
