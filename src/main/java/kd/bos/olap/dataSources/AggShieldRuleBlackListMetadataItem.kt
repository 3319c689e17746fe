/*
 * A shield rule holding a list of dimension names, serialized as "dimensions".
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AggShieldRuleBlackListMetadataItem(name:String):AggShieldRuleMetadataItem(name) {

	constructor():this(""){}

	@JsonProperty("dimensions")
	private var _dimensionList:MutableList<String>? = null
	var dimensionList:MutableList<String>
		@JsonIgnore
		get() {
			// Reading creates and stores an empty list when none was set or deserialized.
			return _dimensionList ?: {
				val it = ArrayList<String>()
				_dimensionList = it
				it
			}()
		}
		@JsonIgnore
		set(value) {
			_dimensionList = value
		}
}
