/*
 * Abstract named base for expression metadata. Jackson chooses AggExpressionMetadataItem or
 * PiecewiseExpressionMetadataItem from the "type" value "aggExpression.v1" or
 * "piecewiseExpression.v1".
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = AggExpressionMetadataItem::class, name = "aggExpression.v1"),
        JsonSubTypes.Type(value = PiecewiseExpressionMetadataItem::class, name = "piecewiseExpression.v1")
)
abstract class ExpressionMetadataItem : MetadataItem {

    /**
     * 构造函数
     * @param name 项目名称
     */
    constructor(name: String) : super(name) {

    }
}
