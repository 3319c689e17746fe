/*
 * Expression metadata that adds a list of aggregation factors, serialized as "factors" from the
 * private field.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AggExpressionMetadataItem(name:String):ExpressionMetadataItem(name) {
	constructor(): this(""){}

	/**
	 * Stays null until read or set; reading creates and stores an empty list, so callers never see
	 * null.
	 */
	@JsonProperty("factors")
    private var _factors:MutableList<AggFactorMetadataItem>? = null
	public var factors:MutableList<AggFactorMetadataItem>
		@JsonIgnore
	    get() {
	        return _factors ?: {
	            val it = ArrayList<AggFactorMetadataItem>()
	            _factors = it
	            it
	        }()
	    }
		@JsonIgnore
		set(value) {
			_factors = value
		}

}
