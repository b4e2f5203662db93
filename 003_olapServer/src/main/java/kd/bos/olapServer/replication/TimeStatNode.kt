/*
 * Holds the begin and end nanoTime stamps that TimeStatQueue records for one redo page.
 */
package kd.bos.olapServer.replication

data class TimeStatNode(var begin: Long, var end: Long)
