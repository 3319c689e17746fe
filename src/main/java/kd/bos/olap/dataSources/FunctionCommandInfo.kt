/*
 * A command that calls a server-side function by name with string parameters. getCubeCount shows
 * the flow: build one, run it through OlapCommand.executeFunction, then read the cubeCount entry
 * of the returned PropertyBag.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.common.PropertyBag

import kotlin.jvm.JvmStatic

/**
 * 函数调用命令项
 *
 * @param name 函数名称
 */
class FunctionCommandInfo(@JsonProperty("name") val name: String)
    : CommandInfo() {
    /**
     * 函数的参数表
     */
    @get:JsonIgnore
    val parameters: PropertyBag by lazy {
        // Reuses the map set by the constructor or by Jackson; otherwise it stores a new empty map
        // in _parameters before wrapping it.
        val map = _parameters ?: hashMapOf<String, String>().apply {
            _parameters = this
        }

        PropertyBag(map)
    }

    @JsonProperty("parameters")
    private var _parameters: HashMap<String, String>? = null

    /**
     * 构造函数
     * @param name 函数名称
     * @param parameters 函数的参数
     */
    constructor(name: String, parameters: PropertyBag? = null) : this(name) {
        // A null bag leaves _parameters null; otherwise every key and value is copied into a new
        // HashMap.
        if (parameters != null) {
            _parameters = hashMapOf<String, String>().apply {
                for (kv in parameters) {
                    put(kv.key, kv.value)
                }
            }
        }
    }

    companion object {
        /**
         * 读取cube的数量
         */
        @JvmStatic
        fun getCubeCount(con: OlapConnection): Int {
            val functionCommandInfo = FunctionCommandInfo("getCubeCount")

            val cmd = OlapCommand(con, functionCommandInfo)
            val propertyBag = cmd.executeFunction()

            return propertyBag["cubeCount"].toInt()
        }
    }
}
