/*
 * Streams saved rows as compact JSON on the connection's output stream, handing each row to an
 * ArrayJsonWriter sized by the save command's dimension count. MinimalPrettyPrinter("") puts no
 * separator between top-level values.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter

import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.JsonHelper

public open class ShrekOlapDataWriter(
    conn:BoxedHttpConnection,
    saveInfo:SaveCommandInfo,
    metadataBuilder : IMetadataBuilder
): AbstractShrekOlapDataWriter(conn, saveInfo, metadataBuilder) {

    private val jsonGen: JsonGenerator = JsonHelper.defaultFactory.createGenerator(conn.outputStream)
        .setPrettyPrinter(MinimalPrettyPrinter(""));
    private val writer:ArrayJsonWriter = ArrayJsonWriter(saveInfo.dimensions.size, jsonGen, metadataBuilder);

    public override fun setValues(values:Array<Any?>) {
        writer.write(values);
    }

    /**
     * The generator buffers its output, so it is flushed before the base flush to reach the
     * connection.
     */
    override fun flush() {
        jsonGen.flush();
        super.flush();
    }
}
