/*
 * Process-wide Jackson mapper, configured once at initialization to omit null-valued properties
 * when serializing, plus a plain shared JsonFactory.
 */
package kd.bos.olapServer.tools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper: ObjectMapper = ObjectMapper()
    val defaultFactory: JsonFactory = JsonFactory()

    init {
        // 序列化时忽略值为 null 的字段
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}
