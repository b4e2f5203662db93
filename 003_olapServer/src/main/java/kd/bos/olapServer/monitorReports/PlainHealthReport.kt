/*
 * Core fields of a health report as Jackson reads and writes them, all mutable.
 */
package kd.bos.olapServer.monitorReports

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.tools.getCurrentTime

open class PlainHealthReport @JsonCreator constructor (
    @JsonProperty("id") id: String,
    @JsonProperty("cube") cube: String?,
    @JsonProperty("message") message: String,
    @JsonProperty("level") level: HealthReportLevel,
    @JsonProperty("date") date: String?){

    var id: String = id
    var cube: String? = cube
    var message: String = message
    var level: HealthReportLevel = level
    var date: String? = date

    /**
     * A null date, as from JSON without one, becomes the current time, so date is set after
     * construction.
     */
    init {
        if (date == null)
            this.date = getCurrentTime()
    }
}
