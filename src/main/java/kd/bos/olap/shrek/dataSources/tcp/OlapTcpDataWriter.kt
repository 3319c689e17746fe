/*
 * Turns rows into a byte buffer through a Jackson generator driven by ArrayJsonWriter, and sends
 * that buffer to the OLAP client as protobuf DATA messages. setValues appends one row and ships a
 * batch every 10000 rows, then rewinds the buffer. close pushes any pending bytes and finishes
 * with an EOF message. Field indices put measures first and dimensions after.
 */
package kd.bos.olap.shrek.dataSources.tcp

import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter
import com.google.protobuf.ByteString
import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.shrek.dataSources.ArrayJsonWriter
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

class OlapTcpDataWriter(private val saveInfo: SaveCommandInfo, metadataBuilder: IMetadataBuilder, private val client:OlapTcpClient):IOlapDataWriter {
    /**
     * Starts at 256 KiB and grows on demand; the null callback makes its flush a no-op.
     */
    private val outputStream = RecycledByteArrayOutputStream(ByteArray(256 * 1024), null)
    /**
     * The empty root separator writes consecutive root values with nothing between them.
     */
    private val jsonGen: JsonGenerator = JsonHelper.defaultFactory.createJsonGenerator(outputStream, JsonEncoding.UTF8).setPrettyPrinter(MinimalPrettyPrinter(""))

    private val writer = ArrayJsonWriter(saveInfo.dimensions.size, jsonGen, metadataBuilder)

    private var count = 0

    private val measureSize = saveInfo.measures.size
    /**
     * Measures plus dimensions, e.g. 3 measures and 2 dimensions give 5.
     */
    private val FieldCount=measureSize+saveInfo.dimensions.size
    override fun setValues(values: Array<Any?>) {
        writer.write(values)
        count++
        // send the buffered rows in batches of 10000
        if (count == 10000) {
            fireData()
            // Rewinding keeps the same array, which is safe because fireData has already copied
            // the bytes into the message.
            outputStream.reset()
            count=0
        }
    }

    private fun fireData() {
        // Only bytes 0 until size are sent, and ByteString.copyFrom copies them, so the array can
        // be reused afterwards.
        val data = RequestMessageInfo.MessageInfo.newBuilder()
            .setType(RequestMessageInfo.Type.DATA)
            .setData(
                RequestMessageInfo.Data
                .newBuilder()
                .setBytes(ByteString.copyFrom(outputStream.array, 0, outputStream.size))
                .build()
            )
                .build()
        client.write(data)
    }

    override val fieldCount: Int
        get() = FieldCount

    override fun getFieldName(index: Int): String {
        // Any index outside 0 until fieldCount throws, with fieldCount as the message argument.
        if(index<0||index>=fieldCount)
            throw Res.getRuntimeException(Res.shrek_OlapDataWriterException_1,fieldCount)
        val dimensions=saveInfo.dimensions
        val measures=saveInfo.measures
        val meaSize= measures.size
        // With measures [m1, m2] and dimensions [d1], index 1 gives m2 and index 2 gives d1.
        return if(index<meaSize) measures[index]else dimensions[index-meaSize]
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        if(index<0||index>=fieldCount)
            throw Res.getRuntimeException(Res.shrek_OlapDataWriterException_1,fieldCount)
        val measures=saveInfo.measures
        return if(index<measures.size) MetadataTypes.Measure else MetadataTypes.Dimension
    }

    override fun flush() {
        // Flushing ends the stream: it sends EOF, so no rows should follow it.
        close()
    }

    /**
     * Keeps close to one run, so a second flush or close sends nothing.
     */
    private var _isClose=false
    override fun close() {
        if(!_isClose){
            _isClose=true
            // The generator must flush first so that its buffered bytes reach outputStream before
            // size is checked.
            jsonGen.flush()
            outputStream.flush()
            // When nothing is pending, for example after zero rows, only EOF is sent.
            if(outputStream.size!=0)
                fireData()
            // EOF goes through execute, while DATA messages go through write.
            client.execute(
                RequestMessageInfo.MessageInfo.newBuilder()
                    .setType(RequestMessageInfo.Type.EOF)
                    .build()
            )
        }
    }
}
