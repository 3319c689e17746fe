package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 表示某一个固定的维度成员
 * @param name 维度的名称
 * @param value 维度成员
 */
class FixedDimension @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("value") val value: String
)
