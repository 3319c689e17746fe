/*
 * Describes a computing command over a main dimension and measure, with dimension filters,
 * expression items and optional fixed measures built up through chaining add methods.
 * Dynamic-member inclusion, serial mode and fixed measures are held in nullable backing fields,
 * and any that are set raise the minimum server version. copyAndConvert creates a fresh instance,
 * copies state into it, then prefixes the main measure and every fixed measure name with the
 * sandbox name.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen

class ComputingCommandInfo @JsonCreator
constructor(
    @JsonProperty("filter")
    var filter: MutableList<DimensionFilterItem>,

    @JsonProperty("expressionItems")
    var expressionItems: MutableList<IExpressionItem>,

    @JsonProperty("mainDimName")
    var mainDimName: String,

    @JsonProperty("mainMeaName")
    var mainMeaName:String,

): CommandInfo(),IPSandboxCommand<CommandInfo> {

    constructor() : this(mutableListOf(), mutableListOf(), "", "")

    constructor(mainDimName: String, mainMeaName: String) : this(mutableListOf(), mutableListOf(), mainDimName, mainMeaName)

    @JsonProperty("fixedMeasures")
    private var _fixedMeasures: MutableList<FixedMeasureItem>? = null;

    @get:JsonIgnore
    val fixedMeasures: MutableList<FixedMeasureItem>
        get() {
            // Reading this creates and stores an empty list, which alone makes getMinServerVersion
            // require 9.5 even if nothing is added.
            return this._fixedMeasures ?: mutableListOf<FixedMeasureItem>().also { this._fixedMeasures = it };
        }

    fun addFixedMeasure(measureName: String, measureValue: Any?): ComputingCommandInfo {
        // An empty measure name throws IllegalArgumentException; the value may be null.
        require(measureName.length > 0)
        this.fixedMeasures.add(FixedMeasureItem(measureName,  measureValue));
        return this;
    }

    fun addFilter(filterName: String, vararg filterValue: String): ComputingCommandInfo {
        // Passes this command's own filter list and the values as an array to
        // DimensionFilterItem.addFilter.
        DimensionFilterItem.addFilter(filter, filterName, filterValue);
        return this;
    }

    fun addExpression(expression: IExpressionItem): ComputingCommandInfo {
        expressionItems.add(expression);
        return this;
    }

    // Unlike the other add methods, this returns nothing and cannot be chained.
    fun addAllExpressionItems(expressionItems: MutableList<out IExpressionItem>) {
        this.expressionItems.addAll(expressionItems)
    }

    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @get:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) {
            _includeDynamicMemberWhenNullFilter = value
        }

    @JsonProperty("isSerial")
    private var _isSerial: Boolean? = null

    @get:JsonIgnore
    var isSerial: Boolean
        get() = _isSerial ?: false
        set(value) {
            _isSerial = value
        }

    override fun getMinServerVersion(): Version? {
        // A field counts as set once it is assigned, even to false, so an explicit false still
        // brings in its version.
        return super.getMinServerVersion()
            .ifThen(_includeDynamicMemberWhenNullFilter != null, ver5_4)
            .ifThen(_isSerial!= null, ver9_1)
            .ifThen(_fixedMeasures != null, ver9_5)
    }

    private companion object {

        @Deprecated("")
        private val ver5_4 = Version(5, 4);

        @Deprecated("")
        private val ver9_1 = Version(9, 1);
        @Deprecated("")
        private val ver9_5 = Version(9, 5);
    }

    // Filter entries are added to the target's own list, and _fixedMeasures is copied into its own.
    // expressionItems and extProperties are assigned by reference.
    private fun copy(to: ComputingCommandInfo) {
        to.filter.addAll(this.filter)
        to.expressionItems = this.expressionItems
        to.mainDimName = this.mainDimName
        to.mainMeaName = this.mainMeaName
        to._includeDynamicMemberWhenNullFilter = this._includeDynamicMemberWhenNullFilter
        to._isSerial = this._isSerial
        to._fixedMeasures = this._fixedMeasures?.toMutableList()
        to.extProperties = this.extProperties
    }

    private fun newInstance(): ComputingCommandInfo {
        return ComputingCommandInfo()
    }

    override fun copyAndConvert(sandboxName: String): ComputingCommandInfo {
        return newInstance().also {
            this.copy(it)
            // For example, sandbox sb1 and measure Amount give sb1_Amount.
            it.mainMeaName = "${sandboxName}_$mainMeaName"
            // Guarded by the backing field because reading fixedMeasures on the source would
            // create an empty list there and raise its version.
            if (_fixedMeasures != null) {
                // Indexes line up because copy filled the target's list with the same items in the
                // same order; each slot gets a renamed item, and the source's items are left
                // unchanged.
                fixedMeasures.forEachIndexed { index, fixedMeasureItem ->
                    it.fixedMeasures[index] = FixedMeasureItem("${sandboxName}_${fixedMeasureItem.name}", fixedMeasureItem.value)
                }
            }
        }
    }

}
