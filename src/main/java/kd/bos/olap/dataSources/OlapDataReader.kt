package kd.bos.olap.dataSources

import java.io.Closeable

import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes

/**
 * OLAP data reader definition.
 *
 */
class OlapDataReader(private val adapter: IOlapDataReader) : Closeable {
    /**
     * Moves the data reader to the next line.
     */
    fun next(): Boolean {
        // Returns false once the adapter has no more rows.
        return adapter.next()
    }

    /**
     * The number of fields in each row of read data.
     */
    val fieldCount: Int
        get() = adapter.fieldCount

    /**
     * Read the field name of the specified column.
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

    val metadataBuilder: IMetadataBuilder
        get() = adapter.metadataBuilder

    /**
     * Read the data row, val values is the output parameter.
     * @param values Reads a set of data row values.
     */
    fun getValues(values: Array<Any?>): Int {
        // The caller supplies the array and the adapter fills it; the returned Int is passed
        // through unchanged.
        return adapter.getValues(values)
    }

    /**
     * Release the DataReader object.
     */
    override fun close() {
        // Closeable, so a use block releases the adapter's reader even when reading throws.
        adapter.close()
    }
}
