/*
 * A select command that sets excludeNull and reports its own server requirement, which depends on
 * whether measures are selected. Otherwise it reuses the dimensions, measures and filters of
 * SelectCommandInfo.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen

/**
 * 消除重复的维度选择命令项。
 */
class DistinctSelectCommandInfo : SelectCommandInfo {
    init {
        // Runs after the superclass constructor in both constructors, so excludeNull is true
        // whatever the base class set.
        excludeNull = true
    }

    /**
     * 构造函数
     *
     * 这是为了反序列化所服务的构造函数
     */
    @JsonCreator
    private constructor(@JsonProperty("dimensions") dimensions: MutableList<String>,
                        @JsonProperty("measures") measures: MutableList<String>,
                        @JsonProperty("filter") filter: MutableList<DimensionFilterItem>)
            : super(dimensions, measures, filter) {

    }

    /**
     * 构造函数
     */
    constructor() : this(arrayListOf(), arrayListOf(), arrayListOf()) {

    }

    /**
     * 获取执行命令所需的最低服务器版本
     */
    override fun getMinServerVersion(): Version? {
        // The base requirement is passed through ifThen along with whether any measure is selected
        // and version 8.2.
        return super.getMinServerVersion().ifThen(measures.size > 0, ver8_2)
    }

    /**
     * 获取命令项的新实例
     * @return 返回命令项的新实例
     */
    override fun newInstance(): SelectCommandInfo {
        return DistinctSelectCommandInfo()
    }

    private companion object {
        @Deprecated("")
        private val ver8_2 = Version(8, 2)
    }
}
