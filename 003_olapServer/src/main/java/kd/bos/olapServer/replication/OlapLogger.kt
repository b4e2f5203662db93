/*
 * Wraps an slf4j logger for replication so that message lambdas run only when their level is
 * enabled. When a workspace is set, warnings and errors are also committed to it as health
 * reports, tagged with the current status name and time. Info messages only go to the log.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.getCurrentTime

import org.slf4j.Logger

/**
 * The workspace and status are mutable, so each report uses whatever values are set at the moment
 * it is raised.
 */
class OlapLogger(val logger: Logger, var olapWorkspace: OlapWorkspace?, var status: ReplicationStatus) {

    fun isInfoEnabled(): Boolean = logger.isInfoEnabled

    fun info(infoFunc: () -> String) {
        if (isInfoEnabled())
            logger.info(infoFunc())
    }

    fun isWarnEnabled(): Boolean = logger.isWarnEnabled

    fun warn(info: () -> String) {
        if (isWarnEnabled()) {
            val message = info()
            olapWorkspace?.also {
                val reportId = "${status.name}-ReplicationWarn-${getCurrentTime()}"
                val report = HealthReport(
                    reportId,
                    null,
                    "${status.name}-ReplicationWarn: $message",
                    HealthReportLevel.Warning,
                    PrivilegeType.None.code
                )
                it.healthReports.commit(report)
            }

            logger.warn(info())
        }
    }

    fun isErrorEnabled(): Boolean = logger.isErrorEnabled

    /**
     * A given throwable goes only to the log, not into the health report.
     */
    fun error(t: Throwable? = null, info: () -> String) {
        if (isErrorEnabled()) {
            val message = info()

            olapWorkspace?.also {
                val reportId = "${status.name}-ReplicationError-${getCurrentTime()}"
                val report = HealthReport(
                    reportId,
                    null,
                    "${status.name}-ReplicationError: $message",
                    HealthReportLevel.Error,
                    PrivilegeType.None.code
                )
                it.healthReports.commit(report)
            }

            if (t == null)
                logger.error(message)
            else
                logger.error(message, t)
        }
    }
}
