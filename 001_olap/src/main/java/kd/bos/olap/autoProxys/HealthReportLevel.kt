/*
 * Severity of a health report: error, warning or information.
 */
package kd.bos.olap.autoProxys

enum class HealthReportLevel {
    /**
     * 错误
     */
    Error,

    /**
     * 警告
     */
    Warning,

    /**
     * 信息
     */
    Information
}
