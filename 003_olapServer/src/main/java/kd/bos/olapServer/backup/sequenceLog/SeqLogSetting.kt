/*
 * Builds and parses sequence log names and lines. File names have the form prefix_start_end
 * followed by a suffix. Each log line starts with a numeric id followed by '#'. getLastId scans a
 * file backward from its end to recover the id of the last readable line.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.File
import java.io.RandomAccessFile

import kd.bos.olapServer.tools.Res

class SeqLogSetting(val rootPath: String, val prefix: String) {

    companion object {

        const val LOG_SUFFIX = ".log"
        const val LOG_ZIP_SUFFIX = ".logz"

        fun getFileName(prefix: String, start: Long, end: Long, suffix: String) = "${prefix}_${start}_$end$suffix"

        fun getStartAndEnd(name: String, prefixLength: Int): Pair<Long, Long> {
            return try {
                // The id pair lies between the underscore after the prefix and the first '.' found
                // from the prefix onward. For example, with a prefix length of 8,
                // "commands_1_100.log" gives "1_100", hence ids 1 and 100. Any parsing failure,
                // including a missing '.', becomes a resource exception.
                val versions = name.substring(prefixLength + 1, name.indexOf('.', prefixLength))
                    .split('_')
                require(versions.size == 2) // "Failed requirement."
                Pair(versions[0].toLong(), versions[1].toLong())
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.SeqLogSettingException_1, name)
            }
        }

        fun parseLogLine(line: String): Pair<Long, String> {
            return try {
                val index = line.indexOf('#', 0)
                // For example, "42#abc" gives 42 and "abc". A line without '#' makes indexOf
                // return -1, so substring throws and the error becomes a resource exception.
                Pair(line.substring(0, index).toLong(), line.substring(index + 1))
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.SeqLogSettingException_2, line)
            }
        }

        fun parseLogId(line: String): Long {
            return try {
                val index = line.indexOf('#', 0)
                line.substring(0, index).toLong()
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.SeqLogSettingException_3, line)
            }
        }

        fun getLastId(file: File, defaultId: Long): Long {
            // 对于上次解析到的位置，向文件头部扫描，当遇到换行符时，向下读取一行
            // 如果首行为空，则说明上次最后一次写入为换行符，继续向头部扫描
            // 解析首行的序号无果，则返回整个文件的序号为位置
            RandomAccessFile(file, "r").use { reader ->
                var pos: Long = file.length() - 4
                // Starting four bytes before the end, each byte is checked for a newline. The line
                // after a newline is parsed. If that line yields no id, for example because it is
                // empty or not numeric, the scan moves one byte further back.
                while (pos > 0) {
                    reader.seek(pos)
                    if (reader.read() == '\n'.toInt()) {
                        val result = parseId(reader.readLine())
                        if (result != null) {
                            return result
                        }
                    }
                    pos--
                }

                // Files shorter than 4 bytes leave pos negative, so they skip this and return defaultId.
                if (pos == 0L) {
                    // The first line has no newline before it, so it is read directly from
                    // position 0.
                    reader.seek(pos)
                    val result = parseId(reader.readLine())
                    if (result != null) {
                        return result
                    }
                }
            }

            // defaultId is returned when no line yields an id.
            return defaultId
        }

        /**
         * Returns null instead of throwing for lines with no '#' or with a non-digit before it, so
         * getLastId can keep scanning.
         */
        private fun parseId(line: String?): Long? {
            if (line != null) {
                val index = line.indexOf('#', 0)
                if (index != -1) {
                    for (i in 0 until index) {
                        if (line[i] !in '0'..'9') {
                            return null
                        }
                    }

                    return line.substring(0, index).toLong()
                }
            }

            return null
        }

        const val LOG_PREFIX = "commands"
    }
}
