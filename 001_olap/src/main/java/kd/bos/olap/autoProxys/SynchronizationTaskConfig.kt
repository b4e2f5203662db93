/*
 * Holds the two server strings given to OlapServerHelper, plus the first-run time and the interval
 * in seconds; an hour of -1 means start after one second.
 */
package kd.bos.olap.autoProxys

data class SynchronizationTaskConfig(
    val synchronizationServer1: String,  // 第一个同步服务器
    val synchronizationServer2: String,  // 第二个同步服务器
    val synchronizationHour: Int,  // 同步开始时（小时）
    val synchronizationMinute: Int,  // 同步开始分钟
    val synchronizationSecond: Int,  // 同步开始秒数
    val synchronizationTaskInterval: Long,  // 同步间隔时间（秒）
)
