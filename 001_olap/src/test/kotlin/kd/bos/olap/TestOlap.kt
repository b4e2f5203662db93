package kd.bos.olap

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.JsonHelper

/** Test helper: the commands a client sends, run on the engine, and the programs run as users run them. */
object TestOlap {
    /** Creates a cube with the dimensions Year (FY2020, FY2021) and Account (a1, a2) and the decimal measure FMONEY. */
    fun cubeCommands(cube: String) = listOf(
            """{"type":"updateMetadata.v1","metadataType":"Cube","action":"create","name":"$cube"}""",
            """{"type":"updateMetadata.v1","metadataType":"Dimension","action":"create","ownerUniqueName":"$cube","name":"Year"}""",
            """{"type":"updateMetadata.v1","metadataType":"Dimension","action":"create","ownerUniqueName":"$cube","name":"Account"}""",
            """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"$cube.Year","items":[{"name":"FY2020"},{"name":"FY2021"}]}""",
            """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"$cube.Account","items":[{"name":"a1"},{"name":"a2"}]}""",
            """{"type":"updateMetadata.v1","metadataType":"Measure","action":"create","ownerUniqueName":"$cube","name":"FMONEY","dataType":"decimal"}""")

    /** Value rows follow it: Year, Account, FMONEY. */
    const val saveCommand = """{"type":"save.v1","dimensions":["Year","Account"],"measures":["FMONEY"]}"""
    const val selectAll = """{"type":"select.v3","dimensions":["Year","Account"],"measures":["FMONEY"]}"""

    fun createCube(server: OlapServer, cube: String) = cubeCommands(cube).forEach {
        server.updateMetadata(JsonHelper.mapper.readValue(it, CommandInfo::class.java) as MetadataCommandInfo, OlapSession(cube))
    }

    fun write(server: OlapServer, cube: String, vararg rows: String) {
        val save = JsonHelper.mapper.readValue(saveCommand, CommandInfo::class.java) as SaveCommandInfo
        server.write(save, BufferedReader(StringReader(rows.joinToString("\n"))), OlapSession(cube))
    }

    /** The cube's rows as the engine hands them to a row consumer (FMONEY,Year,Account), sorted. */
    fun rows(server: OlapServer, cube: String): List<String> {
        val result = ArrayList<String>()
        val select = JsonHelper.mapper.readValue(selectAll, CommandInfo::class.java) as SelectCommandInfo
        server.query(select, OlapSession(cube)) { row -> result.add(row.joinToString(",")) }
        return result.sorted()
    }

    fun rows(databasePath: String, cube: String): List<String> = OlapServer(databasePath).use { rows(it, cube) }

    /** Runs a main in this JVM with the given standard input; returns what it printed. */
    fun runMain(input: String, main: () -> Unit): String {
        val out = System.out
        val `in` = System.`in`
        val buffer = ByteArrayOutputStream()
        try {
            System.setIn(ByteArrayInputStream(input.toByteArray()))
            System.setOut(PrintStream(buffer, true, Charsets.UTF_8))
            main()
        } finally {
            System.setOut(out)
            System.setIn(`in`)
        }
        return buffer.toString(Charsets.UTF_8).also { print(it) }
    }

    /** A main class in a child JVM with this JVM's class path, started in workDir. */
    fun childJvm(workDir: File, mainClass: String, vararg args: String): ProcessBuilder =
            ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-Dfile.encoding=UTF-8",
                    "-Dsun.stdout.encoding=UTF-8", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), mainClass) + args).directory(workDir)
}
