package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 用于描述数据写入命令的类。
 *
 * Each value row that follows the command holds the dimension members in the order of dimensions,
 * then the measure values in the order of measures. Null lists from JSON become empty lists.
 * extProperties are the command's extended properties (for example eventId and auditIndex).
 */
open class SaveCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?
) : CommandInfo() {
    @JsonProperty("dimensions")
    var dimensions: MutableList<String> = dimensions ?: mutableListOf()
    @JsonProperty("measures")
    var measures: MutableList<String> = measures ?: mutableListOf()

    @JsonProperty("extProperties")
    var extProperties: MutableMap<String, String>? = null

    /**
     * The client version the value rows are read with, as ArrayJsonReader takes it: 3 reads a
     * member as an int or as "number:text", 1 reads it as plain text.
     */
    @get:JsonIgnore
    open val clientVersion: Int get() = 3

    constructor() : this(mutableListOf(), mutableListOf())
}
