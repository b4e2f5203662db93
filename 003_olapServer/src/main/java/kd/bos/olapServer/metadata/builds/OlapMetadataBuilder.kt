/*
 * Reads and writes a metadata root's index.json, which lists its cubes. Jackson picks the builder
 * class from the JSON "type" property, and a file without that property is read as the old format.
 * The root path is not stored in the JSON; it is injected under the key "path" while reading.
 * build turns the cube entries into an OlapMetadata.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = OlapMetadataBuilderOld::class)
@JsonSubTypes(
        JsonSubTypes.Type(value = OlapMetadataBuilderOld::class, name = "olap_metadata_old"),
        JsonSubTypes.Type(value = OlapMetadataBuilderV2::class, name = "olap_metadata.v2")
)
abstract class OlapMetadataBuilder(@JacksonInject("path") private val path: String) {

    companion object {
        // An index file in the old format is rewritten in the current format right after reading.
        fun readFrom(rootPath: String): OlapMetadataBuilder {
            val indexFile = Paths.get(rootPath, "index.json").toString()
            if (FileTools.isExist(indexFile)) {
                return JsonHelper.mapper
                        .reader(OlapMetadataBuilder::class.java)
                        .with(InjectableValues.Std().addValue("path", rootPath))
                        .readValue<OlapMetadataBuilder>(File(indexFile)).apply {
                            // OlapMetadataBuilderOld.save writes a V2 file, so the disk copy is
                            // upgraded while the returned object keeps the old type.
                            if (this is OlapMetadataBuilderOld) {
                                this.save()
                            }
                        }
            } else {
                // A root with no index.json gets an empty V2 builder, and nothing is written until
                // save is called.
                return OlapMetadataBuilderV2(rootPath)
            }
        }
    }

    abstract val cubes: MutableList<CubeEntry>

    fun build(): OlapMetadata {
        // The array is a snapshot of the list, so later additions to or removals from cubes do not
        // reach the built OlapMetadata.
        return OlapMetadata(cubes.toTypedArray())
    }

    abstract fun save()
}
