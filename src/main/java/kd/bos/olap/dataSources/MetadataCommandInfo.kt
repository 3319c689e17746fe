/*
 * Describes one metadata command: an action applied to a named metadata object of a given type,
 * with a list of typed metadata items and a string-to-string property map, all bound to JSON
 * through Jackson annotations. The typed getters and setters store each option as a string in the
 * property bag, writing booleans as "true"/"false" and enums as names or codes, and parse them
 * back on read. The add methods wrap plain names or rule sets into item subclasses and append them
 * in call order. getMinServerVersion reads those items and properties back to work out which
 * server version the command needs.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.metadata.MemberStorageTypes
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataFormats
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.validdata.DefaultValidDataRuleMetadataItem

/**
 * 元数据命令信息
 */
class MetadataCommandInfo : CommandInfo() {

    /**
     * 操作类型
     */
    @JsonProperty("action")
    var action = CommandTypes.create

    /**
     * 元数据类型
     */
    @JsonProperty("metadataType")
    var metadataType = MetadataTypes.Unknown

    /**
     * 元数据名称
     */
    @JsonProperty("name")
    var name = ""

    /**
     * 拥有者
     */
    @JsonProperty("ownerUniqueName")
    var ownerUniqueName = ""

    /**
     * 元数据项
     */
    @JsonProperty("items")
    val items = mutableListOf<MetadataItem>()

    /**
     * 属性
     */
    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * Built on first access and then kept. A map already filled by JSON deserialization is wrapped
     * as is; otherwise a new empty map is stored into _properties before wrapping, so the
     * serialized field and the bag start from the same map. A map assigned to _properties after
     * that first access is not picked up.
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy { _properties?.let { properties -> PropertyBag(properties) } ?: HashMap<String, String>().let { properties -> _properties = properties; PropertyBag(properties) } }

    /**
     * 增加成员
     */
    fun addMembers(vararg items: String) {
        // Each name becomes its own item, appended after the existing ones; duplicate names are
        // kept.
        items.forEach { item -> this.items.add(MemberMetadataItem(item)) }
    }

    /**
     * 增加分区
     */
    fun addPartitions(vararg items: String) {
        items.forEach { item -> this.items.add(PartitionMetadataItem(item)) }
    }

    /**
     * 增加校验规则
     */
    fun addValidDataRule(name: String, vararg items: DefaultValidSetItem) {
        // Exactly one item is added per call, holding all the given sets, even when no sets are
        // passed.
        this.items.add(DefaultValidDataRuleMetadataItem(name).addItems(*items))
    }

    @JsonIgnore
    fun getDefaultMemberName(): String {
        // The bag yields a String for every key, set or not. getMinServerVersion reads these
        // getters on every call.
        return this.properties["defaultMemberName"]
    }

    fun setDefaultMemberName(value: String) {
        this.properties["defaultMemberName"] = value
    }

    @JsonIgnore
    fun getDataType(): OlapDataTypes {
        // An empty value falls back to object. Any other text must match an OlapDataTypes constant
        // name exactly, or valueOf throws IllegalArgumentException, which getAllowNull and
        // getMinServerVersion also pass on.
        val dataType = this.properties["dataType"]
        return if (dataType.isEmpty()) OlapDataTypes.`object` else OlapDataTypes.valueOf(dataType)
    }

    fun setDataType(value: OlapDataTypes) {
        this.properties["dataType"] = value.name
    }

    @JsonIgnore
    fun getDataFormat(): String {
        return this.properties["dataFormat"]
    }

    fun setDataFormat(value: String) {
        this.properties["dataFormat"] = value
    }

    @JsonIgnore
    fun getRightMeasure(): String {
        return this.properties["rightMeasure"]
    }

    fun setRightMeasure(value: String) {
        this.properties["rightMeasure"] = value
    }

    @JsonIgnore
    fun getLeftMeasure(): String {
        return this.properties["leftMeasure"]
    }

    fun setLeftMeasure(value: String) {
        this.properties["leftMeasure"] = value
    }

    @JsonIgnore
    fun getAllowNull(): Boolean {
        // A Measure whose data type is object allows null whatever allowNull holds; e.g. a Measure
        // with no dataType set returns true even after setAllowNull(false).
        if (this.metadataType == MetadataTypes.Measure && getDataType() == OlapDataTypes.`object`) return true
        return convertToBoolean(this.properties["allowNull"])
    }

    fun setAllowNull(value: Boolean) {
        // Booleans are written as literals that convertToBoolean accepts on read.
        this.properties["allowNull"] = if (value) "true" else "false"
    }

    @JsonIgnore
    fun getDimensionContinuousData(): Boolean {
        return convertToBoolean(this.properties["dimensionContinuousData"])
    }

    fun setDimensionContinuousData(value: Boolean) {
        this.properties["dimensionContinuousData"] = if (value) "true" else "false"
    }

    @JsonIgnore
    fun getPreventDropCubeWhenRowExists(): Boolean {
        return convertToBoolean(this.properties["preventDropCubeWhenRowExists"])
    }

    fun setPreventDropCubeWhenRowExists(value: Boolean) {
        this.properties["preventDropCubeWhenRowExists"] = if (value) "true" else "false"
    }

    @JsonIgnore
    fun getAllowDropMemberWhenRowReferenced(): Boolean {
        return convertToBoolean(this.properties["allowDropMemberWhenRowReferenced"])
    }

    fun setAllowDropMemberWhenRowReferenced(value: Boolean) {
        this.properties["allowDropMemberWhenRowReferenced"] = if (value) "true" else "false"
    }

    @JsonIgnore
    fun getAllowDropMemberWithNullData(): Boolean {
        return convertToBoolean(this.properties["allowDropMemberWithNullData"])
    }

    fun setAllowDropMemberWithNullData(value: Boolean) {
        this.properties["allowDropMemberWithNullData"] = if (value) "true" else "false"
    }

    @JsonIgnore
    fun setMemberAggShieldRule(value: String) {
        this.properties["aggShieldRule"] = value
    }

    @JsonIgnore
    fun getMemberAggShieldRule(): String {
        return this.properties["aggShieldRule"]
    }

    @JsonIgnore
    fun getStorageType(): MemberStorageTypes {
        return MemberStorageTypes.codeToStorageType(
            this.properties[MemberMetadataItem.storageTypeKey]
        )
    }

    @JsonIgnore
    fun setStorageType(value: MemberStorageTypes) {
        // Stored is written as an empty value rather than its code. Every other type needs a
        // non-null code, or the !! throws NullPointerException.
        if (value == MemberStorageTypes.Stored) {
            this.properties[MemberMetadataItem.storageTypeKey] = ""
        } else {
            this.properties[MemberMetadataItem.storageTypeKey] = value.code!!
        }
    }

    @JsonIgnore
    fun setNewName(value: String) {
        this.properties["newName"] = value
    }

    @JsonIgnore
    fun getNewName(): String {
        return this.properties["newName"]
    }

    @JsonIgnore
    fun getEnabledDS(): Boolean {
        return convertToBoolean(this.properties[enabledDSKey])
    }

    @JsonIgnore
    fun setEnabledDS(value: Boolean) {
        this.properties[enabledDSKey] = if (value) "true" else "false"
    }

    @JsonIgnore
    fun setReadonlyExpression(value: String) {
        this.properties["readonlyExpression"] = value
    }

    @JsonIgnore
    fun getReadonlyExpression(): String {
        return this.properties["readonlyExpression"]
    }
    private fun convertToBoolean(str: String): Boolean {
        // Accepts "true", "t", "1" or "-1" exactly, and "true" or "t" in any letter case; so
        // "TRUE" gives true, while "yes", "0" or an empty value give false.
        return if (str in arrayOf("true", "t", "1", "-1") || str.toLowerCase() in arrayOf("true", "t")) true else false
    }

    /**
     * Version thresholds for getMinServerVersion; enabledDSKey is shared by the enabledDS
     * accessors and the Cube check.
     */
    private companion object {
        private val v54 = Version(5, 4)
        private val v63 = Version(6, 3)
        private val v70 = Version(7, 0)
        private val v85 = Version(8, 5)
        private val v89 = Version(8, 9)
        private val v92 = Version(9, 2)
        private val v95 = Version(9, 5)
        private val v96 = Version(9, 6)
        private const val enabledDSKey = "enabledDS"
    }

    override fun getMinServerVersion(): Version? {
        // Starts from the base requirement and threads it through each check: every ifThen call
        // gets the running version, a condition and a threshold, and its result replaces the
        // running version.
        var version = super.getMinServerVersion()
        version = version.ifThen(items.any { item -> item is AggShieldRuleDataPartitionMetadataItem }, v54)
        version = version.ifThen(getAllowDropMemberWithNullData(), v63)
        version = version.ifThen(this.items.any { item -> item is DefaultValidDataRuleMetadataItem }, v70)
        version = version.ifThen(this.metadataType == MetadataTypes.Sandbox, v85)
        version = version.ifThen(this.metadataType == MetadataTypes.PiecewiseExpression || this.metadataType == MetadataTypes.CubeDataScope, v89)
        // A member item counts here only when its expression is non-null.
        version = version.ifThen(this.items.any { item -> item is MemberMetadataItem && item.expression != null }, v89)
        // Only the presence of the key counts, so a Cube on which setEnabledDS(false) was called
        // still meets this check.
        version = version.ifThen(this.metadataType == MetadataTypes.Cube && this.properties.containsKey(enabledDSKey), v92)
        // A non-empty left or right measure, one of the four listed data formats, or an int64 data
        // type each meets the 9.5 check; e.g. setDataType(int64) alone is enough.
        version =
            version.ifThen(
                (getRightMeasure().isNotEmpty() || getLeftMeasure().isNotEmpty()) || (getDataFormat() in arrayOf(OlapDataFormats.MeasureFormat_ObjectV3, OlapDataFormats.MeasureFormat_Dif, OlapDataFormats.MeasureFormat_SparseObject, OlapDataFormats.MeasureFormat_Int64)) || (getDataType() == OlapDataTypes.int64),
                v95
            )
        version = version.ifThen(getReadonlyExpression().isNotEmpty(), v96)
        return version
    }
}
