/*
 * Writes each row as one JSON array through a single Jackson generator on the connection's output
 * stream, with no separator between arrays. Measure columns must be ValuePairs, and each is
 * written according to the runtime type of its currentValue. Dimension columns become member
 * number strings. Output stays buffered in the generator until flush, which pushes it out before
 * the base flush.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter

import java.math.BigDecimal
import java.util.Arrays

import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

public class ShrekOlapDataWriterV2(
    conn:BoxedHttpConnection,
    saveInfo:SaveCommandInfoV2,
    metadataBuilder: IMetadataBuilder
):AbstractShrekOlapDataWriter(conn, saveInfo, metadataBuilder) {
    private val jsonGen:JsonGenerator = JsonHelper.defaultFactory.createGenerator(conn.outputStream).setPrettyPrinter(MinimalPrettyPrinter(""));

    override fun setValues(values: Array<Any?>) {
        jsonGen.writeStartArray();
        var i = 0;
        var to = values.size - 1;
        while(i <= to){
            var index = i++;
            val value = values[index];
            if(index < measureSize) {
                // Any non-ValuePair measure, null included, throws with the whole row and the
                // column index.
                if (value !is ValuePair) {
                    throw Res.getRuntimeException(Res.CommonException_2, Arrays.toString(values), index);
                }
                val dVal = value.currentValue
                // Float and Double are written as number text from ValuePair.toPlainString. A null
                // current value becomes JSON null, and any other type throws with its class and
                // value.
                when(dVal){
                    is String -> jsonGen.writeString(dVal);
                    is Int -> jsonGen.writeNumber(dVal);
                    is Long -> jsonGen.writeNumber(dVal);
                    is Float -> jsonGen.writeNumber(ValuePair.toPlainString(dVal));
                    is Double -> jsonGen.writeNumber(ValuePair.toPlainString(dVal));
                    is BigDecimal -> jsonGen.writeNumber(dVal);
                    is Boolean -> jsonGen.writeBoolean(dVal);
                    null -> jsonGen.writeNull();
                    else -> throw Res.getRuntimeException(Res.ArrayJsonWriterException_2, dVal.javaClass, dVal);
                }
            }else{
                // Dimension values must be non-null, because each is turned into a member number
                // string.
                if(value == null) throw Res.getRuntimeException(Res.CommonException_2, Arrays.toString(values), index);
                jsonGen.writeString(metadataBuilder.getNumber(value));
            }
        }
        jsonGen.writeEndArray();
    }

    override fun flush() {
        jsonGen.flush()
        super.flush()
    }
}
