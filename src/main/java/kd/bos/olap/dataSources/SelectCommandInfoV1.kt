/*
 * Variant of the select query whose JSON leaves out and ignores top and the two
 * dynamic-calculation flags, and whose newInstance override keeps copyAndConvert producing a
 * SelectCommandInfoV1.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties("top", "excludeDynamicCalcResult", "includeDynamicMemberWhenNullFilter")
class SelectCommandInfoV1 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) :
    SelectCommandInfo(dimensions, measures, filter) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    override fun newInstance(): SelectCommandInfo {
        return SelectCommandInfoV1()
    }
}
