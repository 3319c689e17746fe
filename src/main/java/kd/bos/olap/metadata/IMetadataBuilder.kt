/*
 * Maps between metadata numbers and the objects that stand for dimensions, measures and members.
 */
package kd.bos.olap.metadata

interface IMetadataBuilder {
    fun getDimension(number: String): Any
    fun getMeasure(number: String): Any
    fun getMember(dimension: Any, number: String): Any
    fun getNumber(metadata: Any): String
}
