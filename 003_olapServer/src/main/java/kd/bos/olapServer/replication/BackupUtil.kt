/*
 * Keeps a tab-separated log named backup.record under the backup root, with one row per finished
 * backup: directory name, start LSN and end LSN. The constructor opens or creates the log, opens
 * an appending printer and caches the last row. writeBackupRecord appends a row and refreshes that
 * cache, while every query re-reads the file from its first row through a fresh parser. copyRedo
 * finds the backup whose range holds a replay start, then copies redo files from it and from every
 * later backup. close releases the printer.
 */
package kd.bos.olapServer.replication

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max

import kd.bos.olapServer.tools.Res

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord
import org.apache.commons.io.input.BOMInputStream

class BackupUtil(private val backupPath: String, mustExist: Boolean) : AutoCloseable{
    private val recordFile: String
    private val csvFormat = CSVFormat.DEFAULT.withDelimiter('\t')
    private val csvPrinter: CSVPrinter
    /**
     * Cached last row; null means the log had no rows and no record has been written since.
     */
    private var _lastRecord: Triple<String, Long, Long>? = null

    /**
     * Each access builds a new parser over the whole file with any BOM stripped, so each caller
     * wraps it in use to close it.
     */
    private val csvParse: CSVParser
        get() = csvFormat.parse(BufferedReader(InputStreamReader(BOMInputStream(FileInputStream(File(recordFile))), Charsets.UTF_8)))

    /**
     * Scans all rows and keeps overwriting the result, so the last matching row wins; returns null
     * when no row matches.
     */
    private fun findLastRecord(condition: (CSVRecord) -> Boolean): CSVRecord?{
        csvParse.use {
            var ret: CSVRecord? = null
            for (csvRecord in it) {
                if (condition(csvRecord)){
                    ret = csvRecord
                }
            }
            return ret
        }
    }

    /**
     * Ring buffer of size count that keeps the newest rows: with count 3 and five rows, slots hold
     * rows 3, 4 and 2, and sorting by index yields rows 2, 3 and 4.
     */
    private fun findLastCountRecord(count: Int): Array<CSVRecord> {
        require(count > 0)
        csvParse.use{
            val ret = arrayOfNulls<Pair<Int, CSVRecord>>(count)
            var index = 0
            for (csvRecord in it){
                ret[index % count] = index to csvRecord
                index++
            }
            // With no more rows than count, only the first index slots are filled, in order, and
            // the rest are null.
            if (index <= count){
                return ret.toMutableList().subList(0, index).map { it!!.second }.toTypedArray()
            }
            ret.sortBy { it!!.first }
            return ret.map { it!!.second }.toTypedArray()
        }
    }

    init {
        val filepath = Paths.get(backupPath, "backup.record").toFile()
        if (!filepath.exists()){
            if (mustExist){
                throw Res.getRuntimeException(Res.BackupUtilExcetion_1, filepath)
            } else {
                filepath.createNewFile()
            }
        }
        recordFile = filepath.path
        csvPrinter = CSVPrinter(PrintWriter(BufferedOutputStream(
            FileOutputStream(recordFile, true))), csvFormat)
        // The cached last row must have exactly three fields, or require throws.
        findLastRecord { true }?.let {
            require(it.size() == 3)
            _lastRecord = Triple(it[0], it[1].toLong(), it[2].toLong())
        }
    }

    /**
     * 创建用于备份的目录
     */
    fun createBackupDir(type: BackupType): String {
        // The name has only second resolution, so two calls of the same type within one second
        // clash and the exists check throws.
        val name = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) +
                if (type == BackupType.Increment) "-increment" else "-total"
        val newDir = Paths.get(backupPath, name).toFile()
        if (newDir.exists()) throw IllegalArgumentException("备份目录" + newDir + "已存在")
        newDir.mkdir()
        return newDir.toString()
    }

    /**
     * 每次备份完成后需要调用此方法记录备份信息
     *
     * @param start: 当前备份时间段起始点
     */
    fun writeBackupRecord(backupPath: String, start: Long, end: Long) {
        // Only the last path segment is stored, so rows name directories relative to backupPath.
        val targetDir = backupPath.lastIndexOf(File.separatorChar).let {
            if (it == -1)
                backupPath
            else
                backupPath.substring(it + 1)
        }
        csvPrinter.printRecord(targetDir, start, end)
        // Flushing makes the new row visible to the parsers that queries open later.
        csvPrinter.flush()
        _lastRecord = Triple(targetDir, start, end)
    }

    /**
     * 获取上一次备份结束点，如果为空表明没有备份，返回0
     *
     * 注意此处的上一次备份并不一定是增量备份，有可能是全量备份
     */
    fun getLastPoint(): Long {
        return if (_lastRecord == null) 0 else _lastRecord!!.third
    }

    /**
     *  获取备份记录
     *
     *  @param lastCount 返回最后N次备份记录
     */
    fun getBackupRecords(lastCount: Int = 10): List<String>{
        // Directory names come back oldest first.
        return findLastCountRecord(lastCount).map { it[0] }
    }

    /**
     * 获得上一次全量备份的地址
     */
    fun getLastTotalBackup(): String {
        return findLastRecord {
            // A row whose start equals its end is taken as a full backup; with no such row this
            // returns an empty string.
            it[1] == it[2]
        }?.get(0) ?: ""
    }

    /**
     * 从包含replayStart的备份记录开始，将其后各备份中的redo日志文件复制到destPath
     */
    fun copyRedo(replayStart: Long, replayEnd: Long, destPath: String) {
        csvParse.use {
            var notFound = true
            for (csvRecord in it) {
                val copyStart = csvRecord[1].toLong()
                val copyEnd = csvRecord[2].toLong()
                // A row matches when replayStart lies in [start, end); once one matches, every
                // later row is processed too. With rows (a,100,200) and (b,200,300) and
                // replayStart 150, both rows are processed.
                if (copyStart <= replayStart && copyEnd - 1 >= replayStart || !notFound) {
                    notFound = false
                    // Reaching a full-backup row in the chain throws.
                    if (csvRecord[1] == csvRecord[2]) throw Res.getRuntimeException(Res.BackupUtilExcetion_3)
                    // The first matching row begins at the file holding replayStart, and later
                    // rows begin at their own start.
                    val start = max(csvRecord[1].toLong(), replayStart)
                    val start_file = LSNUtil.fileLSN(start)
                    val end_file = LSNUtil.fileLSN(csvRecord[2].toLong())
                    var iterFile = start_file
                    while (iterFile <= end_file) {
                        val fileName = LSNUtil.getFileName(iterFile)
                        val sourcePath = Paths.get(backupPath, csvRecord[0], fileName)
                        if (!sourcePath.toFile().exists()) throw Res.getRuntimeException(
                            Res.BackupUtilExcetion_4, sourcePath )
                        iterFile = LSNUtil.nextFileLSN(iterFile)
                        // iterFile advances before this check, so skipping still moves on; a file
                        // shorter than LSNFileSize is skipped only while the next file is below
                        // replayEnd.
                        if (sourcePath.toFile().length() < LSNFileSize && iterFile < replayEnd)
                        // 未写满且未到回放终点的redo文件不复制
                            continue
                        val destFile = Paths.get(destPath, fileName)
                        // Files.copy without options throws if the destination file already
                        // exists.
                        Files.copy(sourcePath, destFile)
                    }
                }
            }
            if (notFound) throw Res.getRuntimeException(Res.BackupUtilExcetion_2)
        }

    }

    /**
     * 根据备份路径读取备份起始LSN和结束LSN
     */
    fun getControlConfig(dir: String): ControlConfig {
        return findLastRecord{
            // Uses the last row that carries this directory name.
            it[0] == dir
        }?.let {
            ControlConfig(it[1].toLong(), it[2].toLong())
        }
            ?: throw Res.getRuntimeException(Res.BackupUtilExcetion_5, dir )
    }

    override fun close() {
        csvPrinter.close()
    }
}
