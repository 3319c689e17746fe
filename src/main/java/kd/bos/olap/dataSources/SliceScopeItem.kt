/*
 * Holds a named scope as a list of slices, each a dimension with its member values. The list is
 * created lazily on the first read of slices and then stored, so _slices stays null until that
 * read.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 切片范围项
 */
class SliceScopeItem(name: String) : CubeDataScopeItem(name) {

    @JsonProperty("slices")
    private var _slices: MutableList<DimensionFilterItem>? = null
    /**
     * 切片组
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var slices: MutableList<DimensionFilterItem>
        get() = _slices ?: ArrayList<DimensionFilterItem>().also { _slices = it }
        set(value) {
            _slices = value
        }

    fun add(dimension: String, vararg members: String): SliceScopeItem {
        // Each call appends a new item, even when the dimension is already present.
        slices.add(DimensionFilterItem(dimension).also { item ->
            item.values.addAll(members)
        })
        return this
    }

    constructor() : this("")

    private companion object {
        @JvmStatic
        fun create(name: String): SliceScopeItem {
            return SliceScopeItem(name)
        }

        @JvmStatic
        fun create(): SliceScopeItem {
            return SliceScopeItem()
        }
    }
}
