/*
 * A shield rule carrying a list of past periods, both read through the JSON constructor.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggShieldRuleDataPartitionMetadataItem @JsonCreator constructor(
		@param:JsonProperty("name") name:String,
		@param:JsonProperty("pastPeriods") var pastPeriods:List<String>
):AggShieldRuleMetadataItem(name)
