package kd.bos.olapServer.server

import java.io.BufferedReader
import java.io.StringReader

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.tools.JsonHelper

/** Test helper: commands read from JSON text as a client sends them. */
object TestCubes {
    inline fun <reified T : CommandInfo> command(json: String): T = JsonHelper.mapper.readValue(json, CommandInfo::class.java) as T

    fun metadata(server: OlapServer, cube: String, vararg commands: String) {
        for (json in commands) server.updateMetadata(command<MetadataCommandInfo>(json), OlapSession(cube))
    }

    /** Creates a cube with the dimensions Year (FY2020, FY2021) and Account (a1, a2) and the decimal measure FMONEY. */
    fun createCube(server: OlapServer, cube: String) = metadata(server, cube,
            """{"type":"updateMetadata.v1","metadataType":"Cube","action":"create","name":"$cube"}""",
            """{"type":"updateMetadata.v1","metadataType":"Dimension","action":"create","ownerUniqueName":"$cube","name":"Year"}""",
            """{"type":"updateMetadata.v1","metadataType":"Dimension","action":"create","ownerUniqueName":"$cube","name":"Account"}""",
            """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"$cube.Year","items":[{"name":"FY2020"},{"name":"FY2021"}]}""",
            """{"type":"updateMetadata.v1","metadataType":"Member","action":"create","ownerUniqueName":"$cube.Account","items":[{"name":"a1"},{"name":"a2"}]}""",
            """{"type":"updateMetadata.v1","metadataType":"Measure","action":"create","ownerUniqueName":"$cube","name":"FMONEY","dataType":"decimal"}""")

    /** Writes value rows in the save.v1 form: Year, Account, FMONEY. */
    fun write(server: OlapServer, cube: String, vararg rows: String) {
        val save = command<SaveCommandInfo>("""{"type":"save.v1","dimensions":["Year","Account"],"measures":["FMONEY"]}""")
        server.write(save, BufferedReader(StringReader(rows.joinToString("\n"))), OlapSession(cube))
    }

    fun queryAll(server: OlapServer, cube: String): String =
            server.query(command<SelectCommandInfo>("""{"type":"select.v3","dimensions":["Year","Account"],"measures":["FMONEY"]}"""), OlapSession(cube))

    /** Runs a function command as a client sends it; an empty cube name runs it at the database level. */
    fun function(server: OlapServer, cube: String, name: String, vararg parameters: Pair<String, String>): ImmutablePropertyBag {
        val json = parameters.joinToString(",") { "\"${it.first}\":\"${it.second}\"" }
        return server.executeFunction(command<FunctionCommandInfo>("""{"type":"function.v1","name":"$name","parameters":{$json}}"""), OlapSession(cube))
    }
}
