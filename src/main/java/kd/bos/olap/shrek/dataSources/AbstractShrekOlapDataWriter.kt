/*
 * Streams a save command over an HTTP connection. Construction serializes the command as one JSON
 * line and writes it first. Subclasses then write the data, and flush sends it, checks the server
 * result and closes the connection. Fields are ordered measures first, then dimensions, with the
 * count fixed at construction.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res
import kotlin.text.Charsets

abstract class AbstractShrekOlapDataWriter(
    private val conn: BoxedHttpConnection,
    private val saveInfo: SaveCommandInfo,
    protected val metadataBuilder: IMetadataBuilder
) : IOlapDataWriter {
    protected val measureSize: Int
    final override val fieldCount: Int
    override fun getFieldName(index: Int): String {
        // Bounds are checked against fieldCount, so with 2 measures and 3 dimensions, index 4 maps
        // to dimensions[2] and index 5 throws.
        if (index < 0 || index >= fieldCount)
            throw Res.getRuntimeException(Res.shrek_OlapDataWriterException_1, fieldCount)
        val dimensions = saveInfo.dimensions
        val measures = saveInfo.measures
        val meaSize = measures.size
        return if (index < meaSize) {
            measures[index]
        } else dimensions[index - meaSize]
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        if (index < 0 || index >= fieldCount) throw Res.getRuntimeException(Res.shrek_OlapDataWriterException_1, fieldCount)
        val measures = saveInfo.measures
        val meaSize = measures.size
        return if (index < meaSize) {
            MetadataTypes.Measure
        } else {
            MetadataTypes.Dimension
        }
    }

    override fun flush() {
        conn.outputStream.flush()
        conn.validateResult()
        // The connection is closed once the result is validated, so a flush ends this writer's use
        // of it.
        close()
    }

    override fun close() {
        conn.close()
    }

    companion object {
        private val separator = System.getProperty("line.separator")
    }

    init {
        measureSize = saveInfo.measures.size
        fieldCount = measureSize + saveInfo.dimensions.size
        // The metadata is sent during construction, after both counts are set and before any
        // subclass initializer runs.
        outputMetaData()
    }

    private fun outputMetaData() {
        val json = JsonHelper.objectToJson(saveInfo) + separator
        val data = json.toByteArray(Charsets.UTF_8)
        conn.setRequestProperty("Content-Length", data.size.toString())
        conn.setRequestProperty("Content-Type", "text/plain")
        conn.setChunkedStreamingMode(256 * 1024)
        conn.outputStream.write(data)
    }

}
