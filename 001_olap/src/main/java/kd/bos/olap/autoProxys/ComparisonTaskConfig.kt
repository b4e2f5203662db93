/*
 * Settings for the comparison task: two server IPs, schedule time, task interval, attempt count
 * and pause seconds.
 */
package kd.bos.olap.autoProxys

data class ComparisonTaskConfig(
    val comparisonServerIP1: String, val comparisonServerIP2: String, val comparisonHour: Int, val comparisonMinute: Int,
    val comparisonSecond: Int, val comparisonTaskInterval: Long, val comparisonNumber: Int, val comparisonInterval: Int
)
