/*
 * Exposes a query result stream as an ordered list of fields, with all measures first and the
 * dimensions after them. The field count is fixed at construction. For a distinct query, the
 * measure list on the shared command info is emptied first, so only dimensions count. Subclasses
 * read rows through the protected reader, and close releases the reader and then the connection.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader
import java.io.IOException
import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.Res

abstract class AbstractShrekOlapDataReader(
    private val conn: BoxedHttpConnection,
    protected val reader: BufferedReader,
    private val info: SelectCommandInfo,
    override val metadataBuilder: IMetadataBuilder
) : IOlapDataReader {
    final override val fieldCount: Int
    override fun close() {
        try {
            reader.close()
            conn.close()
        } catch (ex: IOException) {
            throw RuntimeException(ex.message, ex)
        }
    }

    override fun getFieldName(index: Int): String {
        if (index >= 0)
        {
            // With 2 measures and 3 dimensions, index 1 gives the second measure, index 3 gives
            // dimensions[1], and index 5 throws.
            return if (index < info.measures.size) info.measures[index] else if (index < info.dimensions.size + info.measures.size) info.dimensions[index - info.measures.size] else throw RuntimeException(
                Res.shrek_OlapDataReaderException_3
            )
        }
        else
            throw RuntimeException(Res.shrek_OlapDataReaderException_2)
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        if (index >= 0)
            return if (index < info.measures.size) MetadataTypes.Measure else if (index < info.dimensions.size + info.measures.size) MetadataTypes.Dimension else throw RuntimeException(
                Res.shrek_OlapDataReaderException_3
            )
        throw RuntimeException(Res.shrek_OlapDataReaderException_2)
    }

    companion object {
        const val separator = "dataValues"
    }

    init {
        // distinct queries carry dimensions only
        if(info is DistinctSelectCommandInfo){
            // This changes the caller's command info, and it must run before fieldCount is
            // computed below.
            info.measures = arrayListOf();
        }
        fieldCount = info.dimensions.size + info.measures.size
    }
}
