/*
 * A PlainHealthReport extended with tags, a string data map and a forbidPrivilege value. Jackson
 * builds it from all eight JSON properties, while the shorter constructor leaves tags and data
 * null and stamps the current time as the date.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.tools.getCurrentTime

class HealthReport @JsonCreator constructor(
        @JsonProperty("id") id: String,
        @JsonProperty("cube") cube: String?,
        @JsonProperty("message") message: String,
        @JsonProperty("level") level: HealthReportLevel,
        @JsonProperty("tags") tags: Set<String>?,
        @JsonProperty("data") data: Map<String, String>?,
        @JsonProperty("forbidPrivilege") forbidPrivilege: Int,
        @JsonProperty("date") date: String?
    ) : PlainHealthReport(id, cube, message, level, date) {

    constructor(id: String, cube: String?, message: String, level: HealthReportLevel, forbidPrivilege: Int) :
            this(id, cube, message, level, null, null, forbidPrivilege,
                getCurrentTime())

    var tags: Set<String>? = tags
    var data: Map<String, String>? = data
    var forbidPrivilege: Int = forbidPrivilege

    /**
     * The date is not included in this text.
     */
    override fun toString(): String {
        return "id:${id}, cube:${cube}, message:${message}, level:${level.name}" +
                ", tags:${tags}, data:${data}, forbidPrivilege:$forbidPrivilege"
    }
}
