package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The "save.v1" form: its value rows carry members as plain text.
 */
class SaveCommandInfoV1 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?
) : SaveCommandInfo(dimensions, measures) {
    override val clientVersion: Int get() = 1
}
