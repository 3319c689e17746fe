/*
 * Uses the number strings themselves as metadata, so every getter returns its number unchanged.
 */
package kd.bos.olap.metadata

object StringMetadataBuilder : IMetadataBuilder {
    override fun getDimension(number: String): Any {
        return number
    }

    override fun getMeasure(number: String): Any {
        return number
    }

    override fun getMember(dimension: Any, number: String): Any {
        return number
    }

    override fun getNumber(metadata: Any): String {
        // Any metadata that is not a string throws IllegalArgumentException.
        return metadata as? String ?: throw IllegalArgumentException("metadata not is string.")
    }
}
