/*
 * Holds a named data-scope item with a black list and a white list of other scope items,
 * serialized under blacks and whites. Each list is created on first read and stored, so its getter
 * never returns null and the chaining adders always fill that stored list.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.jvm.JvmStatic

class BlackWhiteScopeItem : CubeDataScopeItem {

    constructor(name: String) : super(name)

    constructor() : this("")

    @JsonProperty("blacks")
    private var _blackList: MutableList<CubeDataScopeItem>? = null

    @get:JsonIgnore
    var blackList: MutableList<CubeDataScopeItem>
        get() {
            // An unread list stays null in its backing field.
            return _blackList ?: mutableListOf<CubeDataScopeItem>().also { _blackList = it }
        }
        set(value) {
            _blackList = value
        }

    @JsonProperty("whites")
    private var _whiteList: MutableList<CubeDataScopeItem>? = null

    @get:JsonIgnore
    var whiteList: MutableList<CubeDataScopeItem>
        get() {
            return _whiteList ?: mutableListOf<CubeDataScopeItem>().also { _whiteList = it }
        }
        set(value) {
            _whiteList = value
        }

    fun addBlackItem(item: CubeDataScopeItem): BlackWhiteScopeItem {
        blackList.add(item)
        return this
    }

    fun addWhiteItem(item: CubeDataScopeItem): BlackWhiteScopeItem {
        whiteList.add(item)
        return this
    }

    /**
     * The create factories sit in a private companion, so only code inside this class can call
     * them.
     */
    private companion object {
        @JvmStatic
        fun create(name: String): BlackWhiteScopeItem {
            return BlackWhiteScopeItem(name)
        }

        @JvmStatic
        fun create(): BlackWhiteScopeItem {
            return BlackWhiteScopeItem()
        }
    }

}
