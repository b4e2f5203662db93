package kd.bos.olapServer.backup

/**
 * 备份文件位于共享目录(SMB)上
 */
class SMBBackupFile : BackupFile()
