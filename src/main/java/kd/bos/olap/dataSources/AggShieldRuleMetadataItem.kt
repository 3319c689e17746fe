package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The JSON property "type" chooses the concrete rule class, e.g. "aggShieldRuleBlackList.v1"
 * deserializes to AggShieldRuleBlackListMetadataItem.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
@JsonSubTypes(
JsonSubTypes.Type(value=AggShieldRuleBlackListMetadataItem::class, name="aggShieldRuleBlackList.v1"),
JsonSubTypes.Type(value=AggShieldRuleDataPartitionMetadataItem::class, name="aggShieldRuleDataPartition.v1")
)
public abstract class AggShieldRuleMetadataItem(name:String):MetadataItem(name) {
}
