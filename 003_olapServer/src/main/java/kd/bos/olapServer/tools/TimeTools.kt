package kd.bos.olapServer.tools

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The current local time as text, e.g. "2024-03-01 14:05:09.123". Reports carry it as their date
 * and some report ids end with it.
 */
fun getCurrentTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date())
