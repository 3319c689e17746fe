/*
 * Holds an ordered list of aggregation axes, serialized under "axes". addAxis appends an axis and
 * returns the same item, so calls can be chained.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class MultiDimensionAggExpressionItem : IExpressionItem {
    @JsonProperty("axes")
    private var _axes: MutableList<AggAxis> = mutableListOf()

    @JsonIgnore
    fun getAxes() = _axes

    fun addAxis(axis: AggAxis): MultiDimensionAggExpressionItem {
        getAxes().add(axis)
        return this
    }
}
