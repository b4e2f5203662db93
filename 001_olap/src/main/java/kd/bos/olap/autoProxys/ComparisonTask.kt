/*
 * Schedules a repeated comparison between two OLAP servers and, when every attempt fails, files an
 * error health report with whichever server says it is master. ScheduleTask gets the timing from
 * the config's hour, minute, second and interval fields. executeCore builds one helper per server
 * IP and runs DatabaseComparison up to comparisonNumber times. It then finds the master and
 * commits the report to it. Failures are caught and logged, never rethrown: a ComparisonException
 * is logged as a warning, and any other exception as an error with its stack trace.
 */
package kd.bos.olap.autoProxys

import kd.bos.olapServer.tools.getCurrentTime
import org.slf4j.Logger

class ComparisonTask(private val config: ComparisonTaskConfig, logger: Logger):
    ScheduleTask(config.comparisonHour, config.comparisonMinute, config.comparisonSecond, config.comparisonTaskInterval, logger)
{

    override val taskName: String = "ComparisonTask"

    override fun executeCore(){
        // One passing attempt is enough to skip the report. lastException keeps only the most
        // recent failure message, which goes into the report text.
        var hasOnePass = false
        var lastException = ""
        val server1 = OlapServerHelper(config.comparisonServerIP1)
        val server2 = OlapServerHelper(config.comparisonServerIP2)
        for(i in 0 until config.comparisonNumber){
            logger.selfInfo("Start the $i time data comparison")
            try {
                DatabaseComparison(server1, server2).compare()
                hasOnePass = true
            } catch (ex: Exception) {
                val message = ex.message ?: "No Exception Message."
                lastException = message
                if(ex is ComparisonException){
                    logger.selfWarn(ex.message)
                }else{
                    logger.selfError(ex.message, ex)
                }
            }
            // Sleeps comparisonInterval seconds between attempts but not after the last one; with
            // comparisonNumber 3 and an interval of 10 there are two 10-second pauses.
            if(i != config.comparisonNumber - 1){
                Thread.sleep(config.comparisonInterval * 1000L)
            }
        }
        // If comparisonNumber is 0 the loop never runs, so this branch is still taken, with
        // lastException left empty.
        if(!hasOnePass) {
            // A status query that throws counts as not master (null), so server2 is checked next.
            val server1IsMaster = try{
                server1.getReplicationStatus() == "Master"
            }catch (ex: Exception){
                if(ex is ComparisonException){
                    logger.selfWarn(ex.message)
                }else{
                    logger.selfError(ex.message, ex)
                }
                null
            }
            val masterServer = if (server1IsMaster == true) {
                server1
            } else {
                val server2IsMaster = try{
                    server2.getReplicationStatus() == "Master"
                }catch (ex: Exception){
                    if(ex is ComparisonException){
                        logger.selfWarn(ex.message)
                    }else{
                        logger.selfError(ex.message, ex)
                    }
                    null
                }
                if (server2IsMaster == true) {
                    server2
                } else {
                    logger.selfError("Comparison failed! but no server is master")
                    null
                }
            }
            if(masterServer != null){
                val reportId = "AutoProxy-ComparisonFailed-" + getCurrentTime()
                val report = HealthReport(
                    reportId, null,
                    "AutoProxy-ComparisonFailed: $lastException", HealthReportLevel.Error, 0
                )
                logger.selfInfo("Comparison failed! Commit a health report To " + masterServer.serverIP + ": " + report)
                try {
                    masterServer.commitHealthReport(report)
                }catch (ex: Exception){
                    if(ex is ComparisonException){
                        logger.selfWarn(ex.message)
                    }else{
                        logger.selfError(ex.message, ex)
                    }
                }
                logger.selfInfo("Complete Commit a health report.")
            }
        }
    }
}
