/*
 * Reads key/value settings from an XML file and builds the task configurations from them. The file
 * is parsed once into a cached map of each config element's key and value attributes, and the
 * typed getters look up and convert entries from it. serverIP1, serverIP2 and
 * executeComparisonTask are set during construction, so the file is read and those keys are
 * checked when the reader is created. A missing file or key throws at that point. Both task
 * configs are built lazily on first access and then cached.
 */
package kd.bos.olap.autoProxys

import java.io.File
import java.io.FileInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

class ConfigReader(private val xmlFilePath: String) {

    /**
     * Must stay declared above the eagerly initialised properties below. Initialisers run in
     * order, and a declaration placed later would reset the filled cache to null.
     */
    private var _confMap: HashMap<String, String>? = null
    private var _comparisonTaskConfig: ComparisonTaskConfig? = null
    private var _synchronizationTaskConfig: SynchronizationTaskConfig? = null

    /**
     * Throws when the key is absent. Any exception from transform, such as toInt failing on "5s",
     * is wrapped in a new RuntimeException.
     */
    private fun getConfigValue(key: String, transform: (String) -> Any): Any{
        val value = getConfMap()[key] ?: throw RuntimeException("$key 未在配置文件配置")
        try{
            return transform(value)
        }catch (ex: Exception){
            throw RuntimeException("$key 应配置为数值类型")
        }
    }

    private fun getStringConfigValue(key: String) = getConfigValue(key) { it } as String

    /**
     * The match ignores case: "TRUE" gives true, while any other text, including a typo, gives
     * false rather than an error.
     */
    private fun getBoolConfigValue(key: String) = getConfigValue(key){ it.compareTo("true", true) == 0 } as Boolean

    private val serverIP1 = getStringConfigValue("serverIP1")
    private val serverIP2 = getStringConfigValue("serverIP2")
    val executeComparisonTask = getBoolConfigValue("executeComparisonTask")

    private fun getIntConfigValue(key: String) = getConfigValue(key) { it.toInt() } as Int
    private fun getLongConfigValue(key: String) = getConfigValue(key) { it.toLong() } as Long

    val comparisonTaskConfig: ComparisonTaskConfig
        get() {
            if(_comparisonTaskConfig == null){
                // Reading this config while the comparison task is disabled throws an exception
                // with no message; toString checks the flag first.
                if(!executeComparisonTask){
                    throw RuntimeException()
                }
                _comparisonTaskConfig = ComparisonTaskConfig(
                    serverIP1, serverIP2,
                    getIntConfigValue("comparisonHour"), getIntConfigValue("comparisonMinute"), getIntConfigValue("comparisonSecond"),
                    getLongConfigValue("comparisonTaskInterval"), getIntConfigValue("comparisonNumber"), getIntConfigValue("comparisonInterval")
                )
            }
            return _comparisonTaskConfig!!
        }


    val synchronizationTaskConfig: SynchronizationTaskConfig
        get() {
            if(_synchronizationTaskConfig == null){
                // Only the server IPs come from the file; the other values are fixed constants.
                _synchronizationTaskConfig = SynchronizationTaskConfig(
                    serverIP1, serverIP2,
                    -1, 0, 0, 5 * 60L
                )
            }
            return _synchronizationTaskConfig!!
        }

    private fun getConfMap() :HashMap<String,String>{
        if(_confMap != null){
            return _confMap!!
        }
        val confMap = HashMap<String,String>()
        val xmlFile = File(xmlFilePath)
        if(!xmlFile.exists()){
            throw RuntimeException("$xmlFilePath not found!")
        }
        FileInputStream(File(xmlFilePath)).use { input ->
            val factory = DocumentBuilderFactory.newInstance()
            // Do not resolve external entities or external DTDs
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val source = InputSource(input)
            val doc = factory.newDocumentBuilder().parse(source)
            val root = doc.documentElement
            // Matches config elements at any depth under the root, in document order.
            val nodelist = root.getElementsByTagName("config")
            val confNum = nodelist.length
            for(i in 0 until confNum) {
                val element = nodelist.item(i) as Element
                // Elements without a key attribute are skipped; for a repeated key, the later
                // element wins.
                if (element.getAttribute("key") != "") {
                    confMap[element.getAttribute("key")] = element.getAttribute("value")
                }
            }
        }
        _confMap = confMap
        return _confMap!!
    }

    override fun toString(): String {
        val strBuilder = StringBuilder()
        strBuilder.append("\n${this.synchronizationTaskConfig}")
        if(this.executeComparisonTask){
            strBuilder.append("\n${this.comparisonTaskConfig}")
        }
        return strBuilder.toString()
    }
}
