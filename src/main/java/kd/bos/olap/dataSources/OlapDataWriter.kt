package kd.bos.olap.dataSources

import java.io.Closeable
import java.io.IOException

import kd.bos.olap.metadata.MetadataTypes

/**
 * OLAP data writer definition.
 *
 */
class OlapDataWriter(private val adapter: IOlapDataWriter) : Closeable {
    /**
     * Write the data of a line to the operation.
     * @param values is an original data for writing operations.
     */
    fun setValues(values: Array<Any?>) {
        // One call writes one row; getFieldName and getMetadataType describe its columns by index.
        adapter.setValues(values)
    }

    /**
     * The number of fields in each row of written data.
     */
    val fieldCount: Int
        get() = adapter.fieldCount

    /**
     * Gets the field name of the specified column.
     */
    fun getFieldName(index: Int): String {
        return adapter.getFieldName((index))
    }

    /**
     * Get the data type of the specified column, which is used to identify the correct "raw value".
     */
    fun getMetadataType(index: Int): MetadataTypes {
        return adapter.getMetadataType((index))
    }

    /**
     * Flush the written data.
     */
    fun flush() {
        adapter.flush()
    }

    /**
     * Release the DataWriter object.
     */
    @Throws(IOException::class)
    override fun close() {
        // IOException is declared for Java callers; a use block still closes the writer when
        // writing throws.
        adapter.close()
    }
}
