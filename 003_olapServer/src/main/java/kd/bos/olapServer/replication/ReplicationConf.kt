/*
 * Holds a server's replication settings in three groups (node, master and slave) and round-trips
 * them through an XML file. save streams a config root element, with one child element per group
 * and one text element per setting, through a SAX transformer. read parses such a file with a SAX
 * handler that copies each leaf's text into a fresh default instance, matching on the element name
 * alone. Settings absent from the file keep their constructor defaults.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.sax.SAXTransformerFactory
import javax.xml.transform.sax.TransformerHandler
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer.tools.Res
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * The getters below return these same group objects, so changing their fields changes this
 * configuration. The reader relies on that by writing through _node, _master and _slave.
 */
class ReplicationConf (val _node: NodeConfig =  NodeConfig(), val _master: MasterConfig = MasterConfig(),
                       val _slave: SlaveConfig = SlaveConfig()) {
    val node get() = _node
    val master get() = _master
    val slave get() = _slave

    class NodeConfig(var serverID: Int = 0,
                     var redoPath: String = System.getProperty("user.dir"),
                     var redoKeepSegments: Int = 2,
                     var enableStat: Boolean = true,
                     var vip: String = "172.20.158.200",
                     var backupPath: String = System.getProperty("user.dir"))

    /**
     * synSlavesID is saved as one element per entry, and each one read back is appended. For
     * example, [1, 3] yields two synSlavesID elements and reads back as [1, 3].
     */
    class MasterConfig(var masterReplication: Boolean = true,
                       var bindPort: Int = 9999,
                       var synSlavesID: ArrayList<Byte> = ArrayList(),
                       var enableWriteDisk: Boolean = true)

    class SlaveConfig(var slaveReplication: Boolean = false,
                      var host: String = "127.0.0.1",
                      var port: Int = 9998)

    /**
     * Throws when redoPath or backupPath does not exist on disk. It checks existence only, not
     * whether the path is a directory. read does not call it, so callers decide when it runs.
     */
    fun checkValid() {
        if (!Paths.get(_node.redoPath).toFile().exists()) {
            throw Res.getRuntimeException("redopath " + _node.redoPath + " is not exists")
        }
        if (!Paths.get(_node.backupPath).toFile().exists()) {
            throw Res.getRuntimeException("backupPath " + _node.backupPath + " path is not exists")
        }
    }

    /**
     * Opens the file for writing, replacing its contents, and emits indented UTF-8 XML. The group
     * writers must run between the start and end of the config element. The stream is closed even
     * when writing fails.
     */
    fun save(file: File) {
        val transformerFactory = SAXTransformerFactory.newInstance() as SAXTransformerFactory
        val transformerHandler = transformerFactory.newTransformerHandler()
        val transformer = transformerHandler.transformer
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        val fos = FileOutputStream(file)
        try {
            val result = StreamResult(fos)
            transformerHandler.setResult(result)
            transformerHandler.startDocument()
            transformerHandler.startElement("", "", "config", null)
            writeNodeConfig(transformerHandler)
            writeMasterConfig(transformerHandler)
            writeSlaveConfig(transformerHandler)
            transformerHandler.endElement("", "", "config")
            transformerHandler.endDocument()
        } finally {
            fos.close()
        }
    }

    private fun writeNodeConfig(handler: TransformerHandler) {
        handler.startElement("", "", "node", null)
        var content = _node.serverID.toString()
        writeNode(handler, "serverId", content)
        content = _node.redoPath
        writeNode(handler,"redoPath", content)
        content = _node.redoKeepSegments.toString()
        writeNode(handler,"redoKeepSegments", content)
        content = _node.enableStat.toString()
        writeNode(handler, "enableStat", content)
        content = _node.vip
        writeNode(handler, "vip", content)
        handler.endElement("", "", "node")
    }

    private fun writeMasterConfig(handler: TransformerHandler) {
        handler.startElement("", "", "master", null)
        var content = _master.bindPort.toString()
        writeNode(handler, "bindPort", content)
        content = _master.enableWriteDisk.toString()
        writeNode(handler, "enableWriteDisk", content)
        for (slaveID in _master.synSlavesID) {
            content = slaveID.toString()
            writeNode(handler, "synSlavesID", content)
        }
        content = _master.masterReplication.toString()
        writeNode(handler, "masterReplication", content)
        handler.endElement("", "", "master")
    }

    /**
     * backupPath is a node setting but is written inside the slave element. The reader ignores
     * parent elements, so it still reads back into node.backupPath.
     */
    private fun writeSlaveConfig(handler: TransformerHandler) {
        handler.startElement("", "", "slave", null)
        var content = _slave.slaveReplication.toString()
        writeNode(handler, "slaveReplication", content)
        content = _slave.host
        writeNode(handler, "host", content)
        content = _slave.port.toString()
        writeNode(handler, "port", content)
        content = _node.backupPath
        writeNode(handler, "backupPath", content)
        handler.endElement("", "", "slave")
    }

    /**
     * Writes one leaf element holding the text as given. Callers convert every setting to its
     * string form first.
     */
    private fun writeNode(handler: TransformerHandler, nodeName: String, content: String) {
        handler.startElement("", "", nodeName, null)
        val cs = content.toCharArray()
        handler.characters(cs, 0, cs.size)
        handler.endElement("", "", nodeName)
    }

    // Keeps the trimmed text of the current element and applies it when the element closes
    class SAXParserHandler(private val config: ReplicationConf) : DefaultHandler() {
        /**
         * Read by endElement. When a parent element closes, it still holds its last child's text,
         * which does no harm because parent names match no branch.
         */
        var trim: String = ""
        private val text = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            super.startElement(uri, localName, qName, attributes)
            text.setLength(0)
            trim = ""
        }

        /**
         * A parser may deliver one element's text in several chunks, so the chunks are joined and
         * the trimmed text is recomputed each time.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
            text.append(ch!!, start, length)
            trim = text.toString().trim()
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
            // Dispatch is by element name only. Numeric fields throw NumberFormatException on bad
            // text, and a Byte outside -128..127 also fails. toBoolean gives true only for "true",
            // ignoring case, so any other text sets false. Unknown names are ignored.
            when (qName) {
                "serverId" -> config._node.serverID = trim.toInt()
                "redoPath" -> config._node.redoPath = trim
                "enableStat" -> config._node.enableStat = trim.toBoolean()
                "redoKeepSegments" -> config._node.redoKeepSegments = trim.toInt()
                "bindPort" -> config._master.bindPort = trim.toInt()
                "enableWriteDisk" -> config._master.enableWriteDisk = trim.toBoolean()
                "synSlavesID" -> config._master.synSlavesID.add(trim.toByte())
                "slaveReplication" -> config._slave.slaveReplication = trim.toBoolean()
                "masterReplication" -> config._master.masterReplication = trim.toBoolean()
                "host" -> config._slave.host = trim
                "port" -> config._slave.port = trim.toInt()
                "backupPath" -> config._node.backupPath = trim
                "vip" -> config._node.vip = trim
            }
        }

    }

    companion object {
        /**
         * Builds a default configuration and fills it from the file. External general and
         * parameter entities are switched off on the factory before parsing. The result is not
         * validated.
         */
        fun read(file: File): ReplicationConf {
            val factory = SAXParserFactory.newInstance()
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val parser = factory.newSAXParser()
            val config = ReplicationConf()
            parser.parse(file, SAXParserHandler(config))
            return config
        }
    }
}
