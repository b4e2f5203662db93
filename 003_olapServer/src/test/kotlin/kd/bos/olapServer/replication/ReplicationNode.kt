package kd.bos.olapServer.replication

import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path

import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.TestCubes

/**
 * Test helper: a replication node. writeConf writes the replication.xml of a node under folder (with its own root,
 * redo and backup folders, all on 127.0.0.1; a master may name a slave that it waits for); main runs a node in its
 * own JVM (ReplicationManager is one per JVM) and answers the lines of its standard input: "count CUBE" (-1 while the
 * cube is missing), "query CUBE", "status", "info" (the keys of getReplicationDisplayInfo), "info KEY" (the value
 * shown for KEY); any other line closes it.
 */
object ReplicationNode {
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    fun writeConf(folder: Path, serverId: Int, port: Int, master: Boolean, slave: Boolean, syncSlaveId: Int? = null): String {
        Files.createDirectories(folder.resolve("root"))
        val redo = Files.createDirectories(folder.resolve("redo"))
        val backup = Files.createDirectories(folder.resolve("backup"))
        Files.writeString(folder.resolve("replication.xml"), """
            <config>
              <node><serverId>$serverId</serverId><redoPath>$redo</redoPath><vip>127.0.0.1</vip><backupPath>$backup</backupPath></node>
              <master><masterReplication>$master</masterReplication><bindPort>$port</bindPort>${syncSlaveId?.let { "<synSlavesID>$it</synSlavesID>" } ?: ""}</master>
              <slave><slaveReplication>$slave</slaveReplication><host>127.0.0.1</host><port>$port</port></slave>
            </config>""".trimIndent())
        return folder.toString()
    }

    /** Answers are prefixed so that they can be told from log lines. */
    const val answer = "answer: "

    @JvmStatic
    fun main(args: Array<String>) {
        OlapServer(args[0]).use { server ->
            server.initReplication(args[1], ReplicationContext(0))
            println("${answer}ready")
            val input = System.`in`.bufferedReader()
            while (true) {
                val words = (input.readLine() ?: break).split(' ')
                val text = try {
                    when (words[0]) {
                        "count" -> if (words[1] in server.getCubes()) server.getRowCount(words[1]) else -1
                        "query" -> TestCubes.queryAll(server, words[1]).replace('\n', ' ')
                        "status" -> server.getReplicationStatus()
                        "info" -> server.getReplicationDisplayInfo().let { info ->
                            if (words.size > 1) (info.getValue(words[1]) as Pair<*, *>).second else info.keys.sorted()
                        }
                        else -> break
                    }
                } catch (e: Exception) {
                    "error $e"
                }
                println("$answer$text")
            }
        }
    }
}
