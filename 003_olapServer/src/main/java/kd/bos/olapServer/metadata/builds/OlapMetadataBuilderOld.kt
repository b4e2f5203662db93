/*
 * Reads the old index format, in which cubes is a plain list of names. It saves by copying its
 * entries into a V2 builder for the same path.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonSetter

internal class OlapMetadataBuilderOld @JsonCreator constructor(
        @JacksonInject("path") private val path: String
) : OlapMetadataBuilder(path) {

    override val cubes: MutableList<CubeEntry> = mutableListOf()

    @JsonSetter("cubes")
    fun setCubesForJson(value: kotlin.collections.ArrayList<String>) {
        // Each name gets its position plus one, so ["a", "b"] yields CubeEntry(1, "a") and
        // CubeEntry(2, "b").
        value.forEachIndexed { idx, it ->
            cubes += CubeEntry(idx + 1, it)
        }
    }

    override fun save() {
        OlapMetadataBuilderV2(path).apply {
            this.cubes += this@OlapMetadataBuilderOld.cubes
        }.save()
    }
}
