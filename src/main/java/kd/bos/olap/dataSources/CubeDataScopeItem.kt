/*
 * Abstract base for cube data-visibility items, each carrying a name through MetadataItem. Jackson
 * reads and writes the "type" property to choose the subclass, so "sliceScope.v1" maps to
 * SliceScopeItem.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * 数据可见性，针对于cube的相关信息
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DiscretePointScopeItem::class, name = "discretePointScope.v1"),
    JsonSubTypes.Type(value = SliceScopeItem::class, name = "sliceScope.v1"),
    JsonSubTypes.Type(value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1")
)
abstract class CubeDataScopeItem(name: String) : MetadataItem(name)
