/*
 * Holds one filter: a dimension name and the member values it keeps, with companion helpers that
 * check input and merge it into a filter list. addFilter refuses a name already in the list.
 * addFilterCore appends values to an existing item with the same name or creates a new one.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

/**
 * 过滤器项。
 * @param name 过滤器项的名称
 * @param values 维度成员的值的列表
 */
class DimensionFilterItem(
    /**
     * 过滤器项的名称
     */
    var name: String = "",

    /**
     * 维度成员的id
     */
    var values: MutableList<String> = arrayListOf()
) {
    /**
     * 增加维度成员的列表
     * @param values 维度成员的值的列表
     */
    fun addAllValues(values: List<String>) {
        this.values.addAll(values)
    }

    companion object {
        /**
         * 添加过滤器
         * @param filter 过滤器集合
         * @param filterName 维度名
         * @param filterValue 维度值列表
         */
        internal fun addFilter(filter: MutableList<DimensionFilterItem>, filterName: String, filterValue: Array<out String>) {
            // A duplicate name is an error here: with [A]: {x} in the list, adding A again throws
            // instead of merging.
            if (filter.any { it.name == filterName }) {
                throw Res.getRuntimeException(Res.DimensionFilterItemException_3, filterName)
            }

            addFilterCore(filter, filterName, filterValue)
        }

        /**
         * 添加过滤器
         * @param filter 过滤器集合
         * @param filterName 维度名
         * @param filterValue 维度值列表
         */
        internal fun addFilterCore(filter: MutableList<DimensionFilterItem>, filterName: String, filterValue: Array<out String>) {
            if (filterName.isEmpty()) {
                throw RuntimeException(Res.DimensionFilterItemException_1)
            }

            if (filterValue.isEmpty()) {
                throw RuntimeException(Res.DimensionFilterItemException_2)
            }

            // A single null or empty value rejects the whole call, and the message carries every
            // value as JSON.
            if (filterValue.any { it.isNullOrEmpty() }) {
                throw Res.getRuntimeException(Res.DimensionFilterItemException_4, JsonHelper.mapper.writeValueAsString(filterValue))
            }

            var old = filter.firstOrNull { it.name == filterName }
            if (filterValue.isEmpty())
                return

            if (old == null) {
                old = DimensionFilterItem(filterName)
                filter.add(old)
            }

            // Existing values are kept and new ones are appended without removing duplicates, so
            // [A]: {x} plus x, y gives [A]: {x, x, y}.
            old.addAllValues(filterValue.toList())
        }
    }

    override fun toString(): String {
        return "[${this.name}]: {${this.values.joinToString(", ")}}"
    }
}
