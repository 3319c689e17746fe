package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.metadata.OlapDataTypes

/**
 * Dimension descriptor that Jackson builds from the JSON "name" and "dataType"; dimensionMetadata
 * is kept out of JSON and must be assigned before it is read.
 */
class DimensionItem @JsonCreator constructor(@JsonProperty("name") val name: String, @JsonProperty("dataType") val dataType: OlapDataTypes){
    @JsonIgnore lateinit var dimensionMetadata: Any
}
