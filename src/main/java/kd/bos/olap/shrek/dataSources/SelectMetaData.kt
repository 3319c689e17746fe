/*
 * Holds the dimension and measure items of a select result. Jackson builds it through the
 * annotated constructor from the "dimensions" and "measures" keys. The no-argument constructor
 * starts with empty lists that the add methods fill in call order.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class SelectMetaData {

    /**
     * @return the dimensions
     */
    @JsonIgnore
    var dimensions = ArrayList<DimensionItem>()
        private set

    /**
     * @return the measures
     */
    @JsonIgnore
    var measures = ArrayList<MeasureItem>()
        private set

    @JsonCreator
    constructor(@JsonProperty("dimensions") dimensions: ArrayList<DimensionItem>, @JsonProperty("measures") measures: ArrayList<MeasureItem>) {
        // The given lists are kept as they are, not copied, so later adds also change the caller's
        // lists.
        this.dimensions = dimensions
        this.measures = measures
    }

    constructor() {

    }

    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItem) {
        dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureItem: MeasureItem) {
        measures.add(measureItem)
    }
}
