/*
 * Names a default valid subset and holds its dimension filters, which are added one name at a
 * time, and a name already present is rejected.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 默认有效子集的项目
 * @param name 有效子集名称
 */
class DefaultValidSetItem @JsonCreator constructor(@JsonProperty("name") name: String) : MetadataItem(name) {
    /**
     * 返回DimensionFilterItem对象的列表
     */
    var filters: MutableList<DimensionFilterItem>
        @JsonIgnore
        get() {
            // Jackson reads and writes only the private _filters, so that field stays null until
            // this getter first creates an empty list.
            if (_filters == null) _filters = arrayListOf()

            return _filters!!
        }

        @JsonIgnore
        set(value) {
            _filters = value
        }

    @JsonProperty("filters")
    private var _filters: MutableList<DimensionFilterItem>? = null

    fun addFilter(filterName: String, vararg filterValue: String): DefaultValidSetItem {
        DimensionFilterItem.addFilter(filters, filterName, filterValue)

        return this
    }
}
