/*
 * Holds a shared Jackson ObjectMapper that omits null properties when serializing, plus a plain
 * JsonFactory.
 */
package kd.bos.olap.repairTools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper = ObjectMapper()
    init {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    val defaultFactory = JsonFactory()
}
