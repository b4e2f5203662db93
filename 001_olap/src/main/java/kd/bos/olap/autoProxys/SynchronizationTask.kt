/*
 * Each run finds a slave (status Slave or Backup) and a master among the two configured servers,
 * always trying server1 first. It then carries health information from the slave to the master.
 * With a master but no slave, it commits a warning report. With both, it copies the slave's
 * reports onto the master with prefixed ids and messages, or commits an error report if the fetch
 * failed. Every remote call goes through dealException, so a failed step is logged and the run
 * goes on. Nothing is kept between runs, so a failed run is simply tried again at the next
 * interval.
 */
package kd.bos.olap.autoProxys

import kd.bos.olapServer.tools.getCurrentTime

import org.slf4j.Logger

class SynchronizationTask(private val config: SynchronizationTaskConfig, logger: Logger) :
    ScheduleTask(
        config.synchronizationHour,
        config.synchronizationMinute,
        config.synchronizationSecond,
        config.synchronizationTaskInterval,
        logger
    ) {

    override val taskName: String = "SynchronizationTask"

    override fun executeCore() {
        logger.selfInfo("Start " + taskName + ".")

        // This string is passed to getHealthReport and solveAccessStrategy, and is the only
        // element of the set given to each HealthReport built here.
        val fromOtherServer = "fromOtherServer"

        val server1 = OlapServerHelper(config.synchronizationServer1)
        val server2 = OlapServerHelper(config.synchronizationServer2)
        var slaveServer: OlapServerHelper? = null
        var masterServer: OlapServerHelper? = null

        // dealException yields null on failure, so comparing with true treats an unreachable
        // server as not a slave and falls through to server2.
        val isSlave1 = dealException({
            val status = server1.getReplicationStatus()
            status == "Slave" || status == "Backup"
        })
        if (isSlave1 == true) {
            slaveServer = server1
        } else {
            val isSlave2 = dealException({
                val status = server2.getReplicationStatus()
                status == "Slave" || status == "Backup"
            })
            if (isSlave2 == true) {
                slaveServer = server2
            } else {
                val strBld = StringBuilder()
                strBld.append("Neither ").append(server1.serverIP).append(" nor ").append(server2.serverIP)
                    .append(" is Slave")
                // 不要考虑null，本次失败下次继续。
                logger.selfError(strBld.toString())
            }
        }

        // The status is fetched again here. If both servers answer Master, server1 is chosen; if
        // the query fails, it counts as not master.
        val isMaster1 = dealException({ server1.getReplicationStatus() == "Master" })
        if (isMaster1 == true) {
            masterServer = server1
        } else {
            val isMaster2 = dealException({ server2.getReplicationStatus() == "Master" })
            if (isMaster2 == true) {
                masterServer = server2
            } else {
                val strBld = StringBuilder()
                strBld.append("Neither ").append(server1.serverIP).append(" nor ").append(server2.serverIP)
                    .append(" is Master")
                // 不要考虑null，本次失败下次继续。
                logger.selfError(strBld.toString())
            }
        }

        // slaveServer == null && masterServer == null, 不提交健康报告；
        if (slaveServer == null && masterServer != null) {
            val stringBuilder = StringBuilder()
            stringBuilder.append("AutoProxy-SynchronizationTask-NoSlave").append(": ")
                .append("无法确定 Slave 服务（Slave 服务停止或者没有状态为 Slave/Backup 的服务）")
            val newHealthReport = HealthReport(
                "AutoProxy-SynchronizationTask-NoSlave", null,
                stringBuilder.toString(), HealthReportLevel.Warning, hashSetOf(fromOtherServer), null, 0, null
            )
            logger.selfInfo("Commit a health report" + " To " + masterServer.serverIP + ": " + newHealthReport)
            dealException({ masterServer.commitHealthReport(newHealthReport) })
        }
        if (slaveServer != null && masterServer != null) {
            var exceptionMsg = ""
            // The trailing lambda is beforeLogException; it keeps the failure's message for the
            // error report below.
            val healthReport = dealException({
                slaveServer.getHealthReport(fromOtherServer)
            }) {
                exceptionMsg = it.message ?: "No Exception Message."
            }
            // healthReport is null when the fetch threw, with exceptionMsg then set, or when the
            // fetch returned null, leaving exceptionMsg empty.
            if (healthReport == null) {
                // Unlike the NoSlave id, this id ends with getCurrentTime().
                val reportId = "AutoProxy-SynchronizationTask-GetSlaveReportError-" + getCurrentTime()
                val stringBuilder = StringBuilder()
                stringBuilder.append("AutoProxy-SynchronizationTask-GetSlaveReportError").append(": ")
                    .append("获取slave的健康报告出错：").append(exceptionMsg)
                val newHealthReport = HealthReport(
                    reportId, null,
                    stringBuilder.toString(), HealthReportLevel.Error, hashSetOf(fromOtherServer), null, 0, null
                )

                logger.selfInfo("Commit a health report" + " from "
                        + slaveServer.serverIP + " To " + masterServer.serverIP + ": " + newHealthReport)
                dealException({ masterServer.commitHealthReport(newHealthReport) })
            } else {
                // solveAccessStrategy is called whenever the fetch succeeded, even if the slave
                // returned no reports.
                dealException({ masterServer.solveAccessStrategy(fromOtherServer) })
                if (healthReport.isNotEmpty()) {
                    for (report in healthReport) {
                        // For example, id "X" becomes "FromOtherServer-X". Cube, level and date
                        // are copied, while the sixth and seventh arguments are reset to null and
                        // 0.
                        val reportId = "FromOtherServer-" + report.id
                        val newHealthReport = HealthReport(
                            reportId, report.cube,
                            "FromOtherServer-" + report.message, report.level, hashSetOf(fromOtherServer), null, 0,
                            report.date
                        )
                        logger.selfInfo("Commit a health report" + " from "
                                + slaveServer.serverIP + " To " + masterServer.serverIP + ": "
                                + newHealthReport
                        )
                        // Each commit is wrapped on its own, so one failed report does not stop
                        // the rest from being sent.
                        dealException({ masterServer.commitHealthReport(newHealthReport) })
                    }
                }
            }
        }

        logger.selfInfo("End " + taskName + ".")
    }
}
