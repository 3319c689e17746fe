/*
 * Dimension descriptor that Jackson builds from a name and a member list, plus non-serialized
 * metadata slots filled in later.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.jvm.JvmField

class DimensionItemV1 @JsonCreator constructor(@JsonProperty("name") name: String, @JsonProperty("members") val members:java.util.ArrayList<String>){
    var name: String = name
    @JsonIgnore lateinit var dimensionMetadata: Any
    /**
     * One slot per member, all null at first, sized once at construction.
     */
    @JsonIgnore @JvmField val membersMetadata: Array<Any?> = arrayOfNulls(members.size)
}
