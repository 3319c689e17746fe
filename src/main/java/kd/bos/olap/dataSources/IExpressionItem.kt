/*
 * Marker interface for expression command items. Jackson writes the "type" property and maps
 * "felExpress", "express", "aggOprt" and "multiAgg.v1" back to the four listed classes.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = FelLambdaExpressionItem::class, name = "felExpress"),
        JsonSubTypes.Type(value = LambdaExpressionItem::class, name = "express"),
        JsonSubTypes.Type(value = AggExpressionItem::class, name = "aggOprt"),
        JsonSubTypes.Type(value = MultiDimensionAggExpressionItem::class, name = "multiAgg.v1")
)
interface IExpressionItem
