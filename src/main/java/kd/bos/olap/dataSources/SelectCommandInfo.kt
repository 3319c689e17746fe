/*
 * Describes a select query as lists of dimensions, measures and filters plus optional flags, built
 * by chained add methods that each return the same instance. Each optional flag lives in a
 * nullable backing field that Jackson reads and writes, while the public property hides the null
 * behind a default. getMinServerVersion reads those backing fields, so a flag that was ever
 * assigned raises the required server version even when its value equals the default.
 * copyAndConvert duplicates the query through newInstance and copy, then prefixes every measure
 * with the sandbox name.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen

/**
 * 查询协议
 */
open class SelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : CommandInfo(), IPSandboxCommand<SelectCommandInfo> {
    @JsonProperty("dimensions")
    var dimensions: MutableList<String> = dimensions ?: ArrayList()

    @JsonProperty("measures")
    var measures: MutableList<String> = measures ?: ArrayList()

    @JsonProperty("filter")
    var filter: MutableList<DimensionFilterItem> = filter ?: ArrayList()

    @JsonProperty("top")
    var top: Int = 0

    @JsonProperty("excludeDynamicCalcResult")
    private var _excludeDynamicCalcResult: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeDynamicCalcResult: Boolean
        get() = _excludeDynamicCalcResult ?: false
        set(value) {
            // False is stored as null, so switching this flag off keeps it out of
            // getMinServerVersion; the other flags store false as well and so still raise the
            // version.
            _excludeDynamicCalcResult = if (value) true else null
        }

    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) {
            _includeDynamicMemberWhenNullFilter = value
        }

    @JsonProperty("excludeNull")
    private var _excludeNull: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNull: Boolean
        get() = _excludeNull ?: false
        set(value) {
            _excludeNull = value
        }

    @JsonProperty("excludeNullOrDefault")
    private var _excludeNullOrDefault: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNullOrDefault: Boolean
        get() = _excludeNullOrDefault ?: false
        set(value) {
            _excludeNullOrDefault = value
        }

    @JsonProperty("dynamicCalcVersion")
    private var _dynamicCalcVersion: DynamicCalcVersion? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var dynamicCalcVersion: DynamicCalcVersion
        get() = _dynamicCalcVersion ?: DynamicCalcVersion.V1
        set(value) {
            _dynamicCalcVersion = value
        }

    // 显式不序列化
    private var _customFunctionVersion: Version? = null

    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    override fun getMinServerVersion(): Version? {
        // Starts from the base version and folds in the version tied to each backing field that is
        // non-null, then the highest version of any custom function added; that last field is not
        // in the JSON, so a deserialized query loses it.
        return super.getMinServerVersion()
            .ifThen(_excludeDynamicCalcResult != null, ver5_1)
            .ifThen(_includeDynamicMemberWhenNullFilter != null, ver5_4)
            .ifThen(_excludeNull != null, ver8_3)
            .ifThen(_excludeNullOrDefault != null, ver8_5)
            .ifThen(_dynamicCalcVersion != null, ver9_3)
            .let { if (_customFunctionVersion != null) Version.max(it, _customFunctionVersion) else it }
    }

    /**
     * An empty call changes nothing; returning this lets calls be chained.
     */
    fun addDims(vararg dims: String): SelectCommandInfo {
        if (dims.isNotEmpty()) {
            dimensions.addAll(dims)
        }
        return this
    }

    fun addMeasures(vararg measures: String): SelectCommandInfo {
        if (measures.isNotEmpty()) {
            this.measures.addAll(measures)
        }
        return this
    }

    fun addFilter(filterName: String, vararg filterValue: String): SelectCommandInfo {
        DimensionFilterItem.addFilter(filter, filterName, filterValue)
        return this
    }

    fun addCustomFunction(function: CustomFunction, DimensionName: String, vararg parameter: String): SelectCommandInfo {
        // The function and its parameters are composed into one filter value for the dimension,
        // and the highest minVersion across all calls is kept for getMinServerVersion.
        DimensionFilterItem.addFilterCore(filter, DimensionName, arrayOf(function.compose(*parameter)))
        _customFunctionVersion = Version.max(_customFunctionVersion, function.minVersion)
        return this
    }

    fun addCustomFunction(function: CustomFunction, DimensionName: String, parameter: String): SelectCommandInfo {
        DimensionFilterItem.addFilterCore(filter, DimensionName, arrayOf(function.compose(parameter)))
        _customFunctionVersion = Version.max(_customFunctionVersion, function.minVersion)
        return this
    }

    private fun copy(to: SelectCommandInfo) {
        // Lists are appended element by element, so the target gets its own lists but shares the
        // DimensionFilterItem objects with this query.
        to.dimensions.addAll(dimensions)
        to.measures.addAll(measures)
        to.filter.addAll(filter)
        to.top = top

        to._excludeDynamicCalcResult = _excludeDynamicCalcResult
        to._includeDynamicMemberWhenNullFilter = _includeDynamicMemberWhenNullFilter
        to._excludeNull = _excludeNull
        to._excludeNullOrDefault = _excludeNullOrDefault
        to._dynamicCalcVersion = _dynamicCalcVersion
        to._customFunctionVersion = _customFunctionVersion
        to.extProperties = extProperties
    }

    /**
     * Overridden by subclasses so that copyAndConvert returns the subclass type.
     */
    protected open fun newInstance(): SelectCommandInfo {
        return SelectCommandInfo()
    }

    override fun copyAndConvert(sandboxName: String): SelectCommandInfo {
        return newInstance().also { ret ->
            copy(ret)
            // copy has just filled ret.measures in the same order, starting from an empty list, so
            // the indexes match; for sandbox "sb", measure "Amount" becomes "sb_Amount", and this
            // query's own measures stay unchanged.
            measures.forEachIndexed { index, item ->
                ret.measures[index] = sandboxName + "_" + item
            }
        }
    }

    private companion object {
        @Deprecated("")
        private val ver5_1 = Version(5, 1)

        @Deprecated("")
        private val ver5_4 = Version(5, 4)

        @Deprecated("")
        private val ver8_3 = Version(8, 3)

        @Deprecated("")
        private val ver8_5 = Version(8, 5)

        @Deprecated("")
        private val ver9_3 = Version(9, 3)
    }
}
