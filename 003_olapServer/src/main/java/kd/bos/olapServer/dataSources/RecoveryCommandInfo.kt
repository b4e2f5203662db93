package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.backup.BackupFile

/**
 * 用于描述恢复命令的类。
 *
 */
class RecoveryCommandInfo
/**
 * 初始化 [RecoveryCommandInfo] 的新实例。
 *
 * @param cubeName 要恢复的立方体名称
 * @param source 源备份文件
 */
@JsonCreator constructor(
        @JsonProperty("cubeName") var cubeName: String,
        @JsonProperty("source") var source: BackupFile) : CommandInfo()
