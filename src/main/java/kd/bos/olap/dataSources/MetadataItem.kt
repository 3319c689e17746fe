/*
 * Base type for the entries in a metadata command's item list: a name plus a string property map.
 * Jackson writes a "type" field naming the concrete subclass, such as "member.v1", and reads it
 * back to choose the subclass when deserializing, so stored JSON only loads while each registered
 * name stays the same. Properties sit in a private field bound to the "properties" key and are
 * exposed through a lazily built PropertyBag.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.validdata.DefaultValidDataRuleMetadataItem

/**
 * 元数据项
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = MemberMetadataItem::class, name = "member.v1"),
    JsonSubTypes.Type(value = PartitionMetadataItem::class, name = "partition.v1"),
    JsonSubTypes.Type(value = AggFactorMetadataItem::class, name = "aggFactor.v1"),
    JsonSubTypes.Type(value = AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1"),
    JsonSubTypes.Type(value = AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1"),
    JsonSubTypes.Type(value = DefaultValidSetItem::class, name = "validSet.v1"),
    JsonSubTypes.Type(value = DefaultValidDataRuleMetadataItem::class, name = "validRule.v1"),
    JsonSubTypes.Type(value = DiscretePointScopeItem::class, name = "discretePointScope.v1"),
    JsonSubTypes.Type(value = SliceScopeItem::class, name = "sliceScope.v1"),
    JsonSubTypes.Type(value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1"),
    JsonSubTypes.Type(value = PiecewisePairMetadataItem::class, name = "piecewisePair.v1")
)
open class MetadataItem(
    /**
     * 名称
     */
    @JsonProperty("name")
    var name: String = "") {

    /**
     * 属性
     */
    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * Built on the first getProperties call. It wraps the deserialized map, or else creates one
     * and stores it in _properties so that it gets serialized. A map assigned to _properties after
     * that call is not seen.
     */
    private val propertiesDelegate = lazy {
        _properties?.let(::PropertyBag) ?: HashMap<String, String>().let { properties -> _properties = properties; PropertyBag(properties) }
    }

    /**
     * 属性
     */
    @JsonIgnore
    fun getProperties(): PropertyBag = propertiesDelegate.value
}
