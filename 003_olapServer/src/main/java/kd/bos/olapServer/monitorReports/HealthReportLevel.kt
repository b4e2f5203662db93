/*
 * Severity a health report is filed under.
 */
package kd.bos.olapServer.monitorReports

enum class HealthReportLevel {
    Error,
    Warning,
    Information
}
