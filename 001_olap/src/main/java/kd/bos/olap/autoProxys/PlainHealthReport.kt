/*
 * Base health report holding an id, an optional cube, a message, a level and a date, readable from
 * JSON by Jackson. When no date is given, init fills in the current time, so the date is set once
 * construction ends.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.tools.getCurrentTime

open class PlainHealthReport @JsonCreator constructor(
    @JsonProperty("id") var id: String,
    @JsonProperty("cube") var cube: String?,
    @JsonProperty("message") var message: String,
    @JsonProperty("level") var level: HealthReportLevel,
    @JsonProperty("date") var date: String?
) {
    init {
        if (this.date == null) {
            this.date = getCurrentTime()
        }
    }
}
