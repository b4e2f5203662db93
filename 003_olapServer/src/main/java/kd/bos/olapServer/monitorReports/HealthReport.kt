/*
 * Health report that adds optional tags and string data to the plain report, plus the
 * forbidPrivilege value that IAccessStrategy requires, so it can be registered with an access
 * strategy collection; Jackson builds it through the annotated constructor.
 */
package kd.bos.olapServer.monitorReports

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.security.IAccessStrategy
import kd.bos.olapServer.tools.getCurrentTime

class HealthReport @JsonCreator constructor(
    @JsonProperty("id") id: String,
    @JsonProperty("cube") cube: String?,
    @JsonProperty("message")message: String,
    @JsonProperty("level") level: HealthReportLevel,
    @JsonProperty("tags") tags: Set<String>?,
    @JsonProperty("data") data: Map<String, String>?,
    @JsonProperty("forbidPrivilege") override var forbidPrivilege: Int,
    @JsonProperty("date") date: String?):PlainHealthReport(id, cube, message, level, date), IAccessStrategy {
    var tags: Set<String>? = tags
    var data: Map<String, String>? = data

    /**
     * Leaves tags and data null, so solving or excluding by tag never matches it, and stamps the
     * current time.
     */
    constructor(id: String, cube: String?, message: String, level: HealthReportLevel, forbidPrivilege: Int)
            :this(id, cube, message, level, null, null, forbidPrivilege, getCurrentTime())
}
