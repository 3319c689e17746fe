/*
 * Immutable measure description that Jackson builds through the annotated constructor from JSON
 * "name", "dataType" and "dataFormat", with the last two kept as plain strings.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class MeasureMetaData @JsonCreator constructor(@JsonProperty("name") val name: String
                                                ,@JsonProperty("dataType") val dataType: String
                                                ,@JsonProperty("dataFormat") val dataFormat: String)
