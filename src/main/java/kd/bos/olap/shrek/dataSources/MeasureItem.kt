/*
 * Immutable measure descriptor that Jackson builds from the JSON "name" and "dataType" properties.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.metadata.OlapDataTypes

class MeasureItem @JsonCreator constructor(@JsonProperty("name") val name: String, @JsonProperty("dataType") val dataType: OlapDataTypes)
