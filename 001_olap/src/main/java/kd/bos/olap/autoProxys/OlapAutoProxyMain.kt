/*
 * Entry point that reads conf/autoProxyConf.xml under the working directory and logs and prints
 * its contents. It always builds a synchronization task, adds a comparison task only when the
 * config enables it, and then calls execute on each task in that order.
 */
package kd.bos.olap.autoProxys

import java.nio.file.Paths
import java.util.concurrent.Executors

import org.slf4j.LoggerFactory

object OlapAutoProxyMain {
    private val logger = LoggerFactory.getLogger("autoProxyLog")
    /**
     * The path is resolved from user.dir when this object is first initialized, before main runs.
     */
    private val autoProxyConfXmlPath = Paths.get(System.getProperty("user.dir"), "conf", "autoProxyConf.xml").toString()
    private val configReader = ConfigReader(autoProxyConfXmlPath)
    /**
     * A scheduled pool of two threads, visible across the module.
     */
    internal val executorService = Executors.newScheduledThreadPool(2)

    @JvmStatic
    fun main(args: Array<String>) {
        logger.info(configReader.toString())
        println("==============================================================================================")
        print("Kingdee MDD Auto Proxy Starting....")
        println(configReader.toString())
        println("==============================================================================================")

        val tasks = ArrayList<ScheduleTask>()
        val synchronizationTaskConfig = configReader.synchronizationTaskConfig
        tasks.add(SynchronizationTask(synchronizationTaskConfig, logger))
        if (configReader.executeComparisonTask) {
            val comparisonTaskConfig = configReader.comparisonTaskConfig
            tasks.add(ComparisonTask(comparisonTaskConfig, logger))
        }
        tasks.forEach { it.execute() }
    }
}
