/*
 * Wraps a save command so it runs as an import command.
 */
package kd.bos.olapServer.dataSources

class ImportCommandInfo
@com.fasterxml.jackson.annotation.JsonCreator
constructor(
        @com.fasterxml.jackson.annotation.JsonProperty("saveCommand")
        val saveCommand: SaveCommandInfo)
: CommandInfo() {

}
