/*
 * Describes a save command: the dimensions, measures and fixed dimension values to write, plus
 * optional fixed measures and three flags. Jackson fills the three lists through the constructor,
 * while the optional members sit in nullable backing fields so an unset option stays null. The
 * fluent methods change those lists in place and return this. copyAndConvert uses copy and the
 * overridable newInstance to clone the command for a sandbox with prefixed measure names, and
 * getMinServerVersion reads the same backing fields.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.util.Res

open class SaveCommandInfo @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>, @JsonProperty("measures") measures: MutableList<String>, @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>)
    : CommandInfo(), IPSandboxCommand<SaveCommandInfo> {
    constructor() : this(arrayListOf(), arrayListOf(), arrayListOf())

    /**
     * The setter is hidden from Jackson, so this list arrives only through the constructor
     * parameter of the same name.
     */
    @set:JsonIgnore
    var dimensions = dimensions
        set(value) {
            field = value
        }
    @set:JsonIgnore
    var measures = measures
        set(value) {
            field = value
        }
    @set:JsonIgnore
    var fixedDimensions = fixedDimensions
        set(value) {
            field = value
        }
    @JsonProperty("fixedMeasures")
    private var _fixedMeasures: MutableList<FixedMeasureItem>? = null

    /**
     * Creates and stores an empty list on first call, so callers always get a non-null list. After
     * that call, getMinServerVersion treats fixed measures as set, even if the list stays empty.
     */
    @JsonIgnore
    fun getFixedMeasures(): MutableList<FixedMeasureItem> =
        _fixedMeasures.let {
            var v = it
            if (v == null) {
                v = mutableListOf()
                _fixedMeasures = v
            }
            return@let v
        }

    fun addFixedMeasure(measureName: String, measureValue: Any?): SaveCommandInfo {

        require(measureName.isNotEmpty())
        getFixedMeasures().add(FixedMeasureItem(measureName, measureValue))
        return this
    }

    /**
     * Replaces the dimensions in place. An empty call fails require with IllegalArgumentException.
     */
    fun setDimensions(vararg dimensions: String): SaveCommandInfo {
        require(dimensions.isNotEmpty())
        this.dimensions.clear()
        this.dimensions.addAll(dimensions)
        return this
    }

    fun addDimensions(vararg dimensions: String): SaveCommandInfo {
        this.dimensions.addAll(dimensions)
        return this
    }


    fun setMeasures(vararg measures: String): SaveCommandInfo {
        this.measures.addAll(measures)
        return this
    }

    /**
     * Takes name/value pairs: ("year", "2020", "org", "A") adds two FixedDimension entries. An odd
     * count throws the Res exception, and an empty call changes nothing.
     */
    fun addfixedDimension(vararg fixedDim: String): SaveCommandInfo {
        if (fixedDim.size == 1 || (fixedDim.size % 2) == 1) {
            throw Res.getRuntimeException(Res.SaveCommandInfoException_1)
        }
        if(!fixedDim.isEmpty()) {
            for (i in fixedDim.indices step 2) {
                fixedDimensions.add(FixedDimension(fixedDim[i], fixedDim[i + 1]))
            }
        }else
        {
            return this
        }
        return this
    }

    @JsonProperty("isIncrement")
    private var _isIncrement: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var isIncrement: Boolean
        get() = _isIncrement ?: false
        set(value) {
            // false is stored as null, so a command with the flag off looks unset to
            // getMinServerVersion and does not raise the required version.
            _isIncrement = if (!value) null else value
        }

    @JsonProperty("disallowDynamicData")
    private var _disallowDynamicData: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var disallowDynamicData: Boolean
        get() = _disallowDynamicData ?: false
        set(value) {
            // As with isIncrement, only true is stored, and false clears the backing field to
            // null.
            _disallowDynamicData = if (value) true else null
        }


    @JsonProperty("disallowInvalidData")
    private var _disallowInvalidData: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var disallowInvalidData: Boolean
        get() = _disallowInvalidData ?: false
        set(value) {
            _disallowInvalidData = if (value) true else null
        }

    /**
     * Appends into the target's lists, which newInstance has just created empty, so the target
     * ends up with the same order as this object.
     */
    private fun copy(to: SaveCommandInfo) {
        to.dimensions.addAll(this.dimensions)
        to.measures.addAll(this.measures)
        to.fixedDimensions.addAll(this.fixedDimensions)
        to._isIncrement = this._isIncrement
        to._disallowDynamicData = this._disallowDynamicData
        to._disallowInvalidData = this._disallowInvalidData
        // Fixed measures go into a new list, so copyAndConvert can replace its entries without
        // changing this object's list.
        to._fixedMeasures = this._fixedMeasures?.toMutableList()
        to.extProperties = this.extProperties
    }

    protected open fun newInstance() = SaveCommandInfo()

    override fun copyAndConvert(sandboxName: String): SaveCommandInfo {
        val newObject = newInstance()
        copy(newObject)
        // The index-based overwrite relies on copy having placed the measures at the same indices.
        // For example, sandbox "sb" turns "amount" into "sb_amount".
        measures.forEachIndexed { index, measureName ->
            newObject.measures[index] = sandboxName + "_" + measureName
        }
        // Fixed measures are renamed the same way and keep their values.
        _fixedMeasures?.forEachIndexed { index, item ->
            newObject.getFixedMeasures()[index] = FixedMeasureItem(sandboxName + "_" + item.name, item.value)
        }
        return newObject
    }

    // Each optional field that is set raises the minimum server version required
    override fun getMinServerVersion(): Version? {
        return super.getMinServerVersion()
            .ifThen(_isIncrement != null, ver5_2)
            .ifThen(_disallowDynamicData != null
                || _disallowInvalidData != null, ver6_4)
            .ifThen(_fixedMeasures != null, ver9_5)
    }

    /**
     * The increment flag needs 5.2, either disallow flag needs 6.4, and fixed measures need 9.5.
     */
    companion object {
        private val ver5_2 = Version(5, 2)
        private val ver6_4 = Version(6, 4)
        private val ver9_5 = Version(9, 5)
    }

}
