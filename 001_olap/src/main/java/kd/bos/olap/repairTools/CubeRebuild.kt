/*
 * Replays a cube's logged commands against an OLAP server opened on a local path, and backs up or
 * restores that cube through files. Each log line is parsed as a JSON CommandInfo and dispatched
 * by subtype to metadata update, computing or save; a save command consumes the following lines as
 * its data up to an empty line. One session named after the cube is reused for every call, and
 * close releases the current server.
 */
package kd.bos.olap.repairTools

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.StringReader

import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession

@Suppress("unused", "MemberVisibilityCanBePrivate", "CanBeParameter")
class CubeRebuild(
    private val olapPath : String,
    private val cubeName: String
) : Closeable {

    private var olapServer = OlapServer(olapPath)
    private val session : OlapSession = OlapSession(cubeName)
    /**
     * Closes and reopens the server on the same path; the session is kept.
     */
    fun updateOlapServer(){
        olapServer.close()
        olapServer = OlapServer(olapPath)
    }

    fun recovery(backupFile: File){
        val txtRecovery = "{\"type\":\"recovery.v1\",\"cubeName\":\"$cubeName\",\"source\":{\"type\":\"direct.v1\"}}"
        val cmdRecovery = JsonHelper.mapper.readValue(txtRecovery, RecoveryCommandInfo::class.java)
        // The stream is closed by use whether recovery returns or throws.
        backupFile.inputStream().use { olapServer.recovery(cmdRecovery, session, it) }
    }

    fun backup(backupFile: File){
        val txtBackup = "{\"type\":\"backup.v1\",\"target\":{\"type\":\"direct.v1\"}}"
        val cmdBackup = JsonHelper.mapper.readValue(txtBackup, BackupCommandInfo::class.java)
        backupFile.outputStream().use { olapServer.backup(cmdBackup, session, it) }
    }

    private fun compute(cmd: ComputingCommandInfo){
        olapServer.computing(cmd, session)
    }

    private fun saveData(cmd: SaveCommandInfo, values: String){
        StringReader(values).use{ olapServer.write(cmd, it.buffered(), session) }
    }

    private fun updateMetaData(cmd: MetadataCommandInfo){
        olapServer.updateMetadata(cmd, session)
    }

    /**
     * fromLine and toLine are 1-based and inclusive, and -1 means from the start or to the end;
     * printCount sets how often progress is printed.
     */
    fun rebuildCubeByLog(logFile: File, fromLine: Int = -1, toLine: Int = -1, printCount: Int){
        val fileName = logFile.name
        println("文件 $fileName 开始执行")
        logFile.let{
            FileReader(it).buffered().use r@ {reader ->
                if (fromLine > 0){
                    // Skips fromLine-1 lines so the next read is line fromLine, returning early if
                    // the file is shorter.
                    val i = fromLine - 1
                    repeat(i){
                        reader.readLine() ?: run { println("文件 $fileName 没有第 $fromLine 行!"); return }
                    }
                }
                var line = reader.readLine()
                var lineNum = if (fromLine == -1) 1 else fromLine
                while (line != null){
                    if (lineNum % printCount == 0){
                        println("文件 $fileName 已执行到 $lineNum 行")
                    }
                    try {
                        when(val command: CommandInfo = JsonHelper.mapper.readValue(line, CommandInfo::class.java)){
                            is MetadataCommandInfo -> updateMetaData(command)
                            is ComputingCommandInfo -> compute(command)
                            is SaveCommandInfo -> {
                                // data lines follow the save command until an empty line
                                val dataValues = StringBuilder()
                                var writerData = reader.readLine()
                                lineNum++
                                while (writerData != null){
                                    if (writerData.isEmpty())
                                        break
                                    if (lineNum % printCount == 0){
                                        println("文件 $fileName 已执行到 $lineNum 行")
                                    }
                                    dataValues.append(writerData)
                                        .appendLine()
                                    writerData = reader.readLine()
                                    lineNum++
                                }
                                // At end of file the last increment counted no line, so it is
                                // undone.
                                if (writerData == null) lineNum--
                                saveData(command, dataValues.toString())
                            }
                            else -> {throw RuntimeException("无法识别的语句 : $line")}
                        }
                    }catch (ex: Exception){
                        // A failing command is only reported and replay continues with the next
                        // line; data lines already read for a save are not reread.
                        println("执行错误的命令: $fileName - $lineNum - $line")
                        println(ex.message)
                    }
                    // The stop check against toLine runs only between commands, so a save block's
                    // data may run past toLine.
                    lineNum++
                    if (toLine != -1 && lineNum > toLine) break

                    line = reader.readLine()
                }
                // lineNum was advanced past the end of file, so step back to report the last line
                // read.
                lineNum += if (line == null) -1 else 0
                println("文件 $fileName 已完成执行 ${if (fromLine == -1) 1 else fromLine} - ${if (toLine == -1) lineNum else toLine} 行")
            }
        }
    }

    override fun close() {
        olapServer.close()
    }
}
