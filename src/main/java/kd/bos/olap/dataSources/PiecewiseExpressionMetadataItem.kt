/*
 * An ExpressionMetadataItem that holds a list of piecewise pairs. Jackson reads and writes the
 * private field as "piecewisePairs". The public property is hidden from JSON and replaces a null
 * list with an empty ArrayList on first read, so its getter never returns null.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class PiecewiseExpressionMetadataItem : ExpressionMetadataItem {
    @JsonProperty("piecewisePairs")
    private var _piecewisePairs: List<PiecewisePairMetadataItem>? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var piecewisePairs: List<PiecewisePairMetadataItem>
        get() {
            if (this._piecewisePairs == null) {
                this._piecewisePairs = ArrayList()
            }
            return _piecewisePairs!!
        }
        set(value) {
            this._piecewisePairs = value
        }

    constructor() : super("")
    constructor(name: String) : super(name)
}
