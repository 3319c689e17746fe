/*
 * Describes access granted by discrete points: an ordered list of dimension names and a list of
 * point strings whose parts are meant to line up with those dimensions. Both lists sit in private
 * nullable fields that Jackson reads and writes, and the public getters create empty lists on
 * first use. add appends one point and returns the item for chaining.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 按离散点授权的模型
 * @param name 名称
 */
class DiscretePointScopeItem(name: String) : CubeDataScopeItem(name) {
    /**
     * 维度列表。
     * 在points中，点的元数必须与维度数量相符，且文本与维度一一对应
     */
    var dimensions: MutableList<String>
        @JsonIgnore
        /**
         * 返回维度列表。
         * 在points中，点的元数必须与维度数量相符，且文本与维度一一对应
         */
        get() {
            // Creating and storing the list here lets callers such as create add straight into
            // dimensions.
            if (_dimensions == null) _dimensions = arrayListOf()

            return _dimensions!!
        }
        /**
         * 设置维度列表。
         * 在points中，点的元数必须与维度数量相符，且文本与维度一一对应
         */
        @JsonIgnore
        set(value) {
            _dimensions = value
        }

    @JsonProperty("dimensions")
    private var _dimensions: MutableList<String>? = null

    /**
     * 材料授权的点列表
     */
    var points: MutableList<String>
        @JsonIgnore
        /**
         * 返回材料授权的点列表
         */
        get() {
            if (_points == null) _points = arrayListOf()

            return _points!!
        }
        /**
         * 设置材料授权的点列表
         */
        @JsonIgnore
        set(value) {
            _points = value
        }

    @JsonProperty("points")
    private var _points: MutableList<String>? = null

    /**
     * 添加至点列表
     */
    fun add(point: String): DiscretePointScopeItem {
        points.add(point)

        return this
    }

    /**
     * Gives Jackson a way to build the item without arguments, with an empty name.
     */
    constructor() : this("") {
    }

    private companion object {
        /**
         * 创建一个离散点授权的模型
         * @param dimensions 维度列表
         */
        @JvmStatic
        fun create(dimensions: Array<String>): DiscretePointScopeItem {
            return create("", dimensions)
        }

        /**
         * 创建一个离散点授权的模型
         * @param name 名称
         * @param dimensions 维度列表
         */
        @JvmStatic
        fun create(name: String, dimensions: Array<String>): DiscretePointScopeItem {
            val item = DiscretePointScopeItem(name)
            // Copies the given dimension names in order; the create overload that takes only
            // dimensions passes an empty name.
            item.dimensions.addAll(dimensions)

            return item
        }
    }
}
