/*
 * Holds the dimensions and measure names of a select result, where measures are plain strings
 * rather than items. Jackson builds it through the annotated constructor from the "dimensions" and
 * "measures" keys. The no-argument constructor starts with empty lists that the add methods fill
 * in call order.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class SelectMetaDataV1 {
    /**
     * @return the dimensions
     */
    @JsonIgnore
    var dimensions = ArrayList<DimensionItemV1>()
        private set

    /**
     * @return the measures
     */
    @JsonIgnore
    var measures = ArrayList<String>()
        private set

    @JsonCreator
    constructor(@JsonProperty("dimensions") dimensions: ArrayList<DimensionItemV1>, @JsonProperty("measures") measures: ArrayList<String>) {
        // The given lists are kept as they are, not copied, so later adds also change the caller's
        // lists.
        this.dimensions = dimensions
        this.measures = measures
    }

    constructor() {
    }

    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItemV1) {
        dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureName: String) {
        measures.add(measureName)
    }
}
