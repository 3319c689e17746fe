package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 表示某一个固定值的指标
 * @param name 指标的名称
 * @param value 指标的值
 */
class FixedMeasureItem @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("value") val value: Any?
)
