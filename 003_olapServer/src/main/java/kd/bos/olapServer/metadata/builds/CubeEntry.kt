package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.IMetadataItem

/**
 * The JSON key "name" binds to the name that IMetadataItem requires.
 */
data class CubeEntry(@JsonProperty("id") val id: Int,
                     @JsonProperty("name") override val name: String) : IMetadataItem
