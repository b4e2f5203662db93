/*
 * Current index format: the cube entries are serialized as the "cubes" property. save writes the
 * whole builder to index.json under its path.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper

class OlapMetadataBuilderV2 @JsonCreator constructor(
        @JacksonInject("path") private val path: String
) : OlapMetadataBuilder(path) {

    override fun save() {
        File(Paths.get(path, "index.json").toString()).also { jsonFile ->
            FileTools.autoMakeDir(path)
            with(JsonHelper.mapper) {
                // The base class annotations make Jackson also write "type": "olap_metadata.v2",
                // so the file reads back as this class.
                writeValue(jsonFile, this@OlapMetadataBuilderV2)
            }
        }
    }

    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = mutableListOf()
}
