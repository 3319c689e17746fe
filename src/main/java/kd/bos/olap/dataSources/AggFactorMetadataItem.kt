/*
 * Metadata for an aggregation factor with an optional id and an operator that defaults to PLUS;
 * Jackson builds it through the id and name constructor.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

public open class AggFactorMetadataItem @JsonCreator constructor(
		@param:JsonProperty("id") public var id:String?,
		@param:JsonProperty("name") name:String):MetadataItem(name) {
	/**
	 * No id is given here, so id stays null.
	 */
	constructor(name:String, aggOperator:AggOperators):this(null, name) {
		this.aggOperator = aggOperator;
	}
	constructor(id:String, name:String, aggOperator:AggOperators): this(id, name) {
		this.aggOperator = aggOperator;
	}
	@JsonProperty("aggOperator")
    private var _aggOperator:AggOperators? = null
    var aggOperator:AggOperators
        @JsonIgnore
        get() {
            val result = _aggOperator;
            if (result == null)
                return AggOperators.PLUS;
            return result;
        }
        @JsonIgnore
        set(value:AggOperators) {
            // PLUS is stored as null and the getter maps null back to PLUS, so setting PLUS and
            // never setting the operator read the same.
            _aggOperator = if (value == AggOperators.PLUS) null else value;
        }
}
