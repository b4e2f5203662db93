/*
 * Wraps a select command so it runs as an export command.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class ExportCommandInfo(
        @JsonProperty("queryCommand")
        val queryCommand: SelectCommandInfo
): CommandInfo() {

}
