/*
 * Keeps SaveCommandInfo's behaviour, but Jackson ignores the fixedMeasures property. Because
 * newInstance is overridden, copyAndConvert on a V1 command returns a SaveCommandInfoV1 rather
 * than the base type.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties("fixedMeasures")
class SaveCommandInfoV1 @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>, @JsonProperty("measures") measures: MutableList<String>, @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>)
    : SaveCommandInfo(dimensions, measures, fixedDimensions) {
    constructor() : this(arrayListOf(), arrayListOf(), arrayListOf())

    /**
     * Supplies the empty instance that copy fills.
     */
    override fun newInstance(): SaveCommandInfo
    {
        return SaveCommandInfoV1()
    }
}
