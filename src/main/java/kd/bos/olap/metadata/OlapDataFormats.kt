/*
 * Names of measure data formats, kept as compile-time constants for places that need a format
 * string.
 */
package kd.bos.olap.metadata

object OlapDataFormats {
    const val MeasureFormat_Object: String = "object"

    const val MeasureFormat_Dif: String = "dif.v1"

    const val MeasureFormat_SparseObject: String = "sparseObject.v1"

    const val MeasureFormat_ObjectV3: String = "object.v3"

    const val MeasureFormat_Int64: String = "int64.v1"
}
