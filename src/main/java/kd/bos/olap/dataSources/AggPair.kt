package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 公式中的指标/维度项
 */
class AggPair @JsonCreator constructor(
		@param:JsonProperty("name") var name:String,
        /**
         * 汇总算子 ""/"+"/"-"/"*"/"/"/"~"/"^"
         */
		@param:JsonProperty("aggOprt") var aggOprt:String?)
