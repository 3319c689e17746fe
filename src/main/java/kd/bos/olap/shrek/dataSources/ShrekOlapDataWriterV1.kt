/*
 * Writes each row as its own text line of the form {"dataValues":[...]}, encoded as UTF-8 straight
 * to the connection's output stream. One StringBuilder is reused and cleared after every row.
 */
package kd.bos.olap.shrek.dataSources

import java.util.Arrays

import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.Res

public class ShrekOlapDataWriterV1(
    private val conn:BoxedHttpConnection,
    saveInfo:SaveCommandInfoV1,
    metadataBuilder : IMetadataBuilder):
    AbstractShrekOlapDataWriter(conn, saveInfo, metadataBuilder) {

    private val sb = StringBuilder();

    /**
     * Measure columns (index < measureSize) write a ValuePair as its plain string, unquoted; any
     * other value is written quoted. Dimension columns must be non-null and are written as the
     * quoted member number from metadataBuilder.
     */
    override fun setValues(values:Array<Any?>) {
        var i = 0;
        var to = values.size - 1;
        while(i <= to){
            var index = i++;
            // An empty builder marks the first value of the row, so the object prefix is written
            // there instead of a comma.
            if(sb.length == 0)
                sb.append("{\"dataValues\":[");
            else
                sb.append(",");
            var value = values[index];
            if(index < measureSize) {
                if (value is ValuePair) {
                    sb.append(value.curVToPlainString());
                }else
                    sb.append('\"').append(value).append('\"');
            }else{
                if(value == null) throw Res.getRuntimeException(Res.CommonException_2, Arrays.toString(values), index);
                sb.append('\"').append(metadataBuilder.getNumber(value)).append('\"');
            }
        }
        sb.append("]}").appendln();
        var bytes = sb.toString().toByteArray(Charsets.UTF_8)
        conn.outputStream.write(bytes);
        // Clearing the builder makes the next row start with the prefix again.
        sb.setLength(0);
    }
}
