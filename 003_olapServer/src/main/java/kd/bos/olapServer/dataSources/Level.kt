/*
 * Groups commands into a named level that may list the names of the levels it depends on.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class Level(
        @JsonProperty("name")
        var name: String? = null
) {
    @JsonProperty("dependencies")
    var dependencies: Array<String>? = null

    @JsonProperty("commands")
    val commands:MutableList<CommandInfo> = mutableListOf()
    /**
     * Appends in call order and returns the same level, so calls can be chained.
     */
    fun addCommand(commandInfo: CommandInfo): Level {
        commands.add(commandInfo)
        return this
    }
}
