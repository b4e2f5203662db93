package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The "save.v2" form: like "save.v1", its value rows carry members as plain text.
 */
class SaveCommandInfoV2 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?
) : SaveCommandInfo(dimensions, measures) {
    override val clientVersion: Int get() = 1
}
