/*
 * Same as V1: a SaveCommandInfo whose fixedMeasures property Jackson ignores. Its newInstance
 * override makes copyAndConvert keep the V2 type, so a converted sandbox command still serialises
 * without fixed measures.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties("fixedMeasures")
class SaveCommandInfoV2 @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>,
                                                 @JsonProperty("measures") measures : MutableList<String>,
                                                 @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>)
    : SaveCommandInfo(dimensions, measures, fixedDimensions) {

    constructor() : this(arrayListOf(), ArrayList(), ArrayList())

    /**
     * Returns an empty V2 so that copyAndConvert starts from empty lists of the right subtype.
     */
    override fun newInstance(): SaveCommandInfo
    {
        return SaveCommandInfoV2()
    }
}
