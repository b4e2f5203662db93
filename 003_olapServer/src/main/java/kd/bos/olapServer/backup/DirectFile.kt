package kd.bos.olapServer.backup

/**
 * 备份内容直接在命令的数据流中传送
 */
class DirectFile : BackupFile()
