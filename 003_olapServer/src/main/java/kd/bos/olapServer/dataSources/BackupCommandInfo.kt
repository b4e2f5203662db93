package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.backup.BackupFile

/**
 * 用于描述备份命令的类。
 *
 */
class BackupCommandInfo
/**
 * 初始化 [BackupCommandInfo] 的新实例。
 *
 * @param target 目标备份文件
 */
@JsonCreator constructor(@JsonProperty("target") var target: BackupFile) : CommandInfo()
