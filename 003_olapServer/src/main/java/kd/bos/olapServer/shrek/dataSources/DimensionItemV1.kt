/*
 * A Jackson-built dimension entry holding a name and its list of member strings, read from the
 * JSON properties "name" and "members".
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class DimensionItemV1 @JsonCreator constructor(@param:JsonProperty("name")
                                               var name: String, @param:JsonProperty("members")
                                               val members: ArrayList<String>)
