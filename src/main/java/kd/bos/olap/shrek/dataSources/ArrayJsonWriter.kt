/*
 * Writes each row as one JSON array through the given Jackson generator. The leading columns are
 * measures, written as typed JSON values. The last dimSize columns are dimensions, encoded through
 * a dictionary per column. The first time a dimension value appears it is written as the string
 * "index:number"; after that only its integer index is written. Dictionaries persist across write
 * calls, so a reader must take rows in the same order to rebuild them.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonGenerator
import java.math.BigDecimal
import java.util.Arrays
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.Res

/**
 * not thread-safe
 * */
internal class ArrayJsonWriter(private val dimSize: Int, private val jsonGen: JsonGenerator
                               , private val metadataBuilder: IMetadataBuilder) {
    /**
     * One map per dimension column, from metadataBuilder's number for a value to the index it got
     * on first appearance.
     */
    private val dictionaries: Array<HashMap<Any, Int>> = Array(dimSize) { _ -> HashMap<Any,Int>() }


    fun write(row: Array<Any?>) {
        // Dimensions are the trailing dimSize columns; e.g. row size 5 with dimSize 2 gives start
        // 3, so columns 0-2 are measures and columns 3-4 use dictionaries 0 and 1.
        val start = row.size - dimSize
        jsonGen.writeStartArray()
        for (colIndex in row.indices) {
            var value = row[colIndex]
            if (colIndex < start) { // measure
                // A ValuePair is replaced by its currentValue before the type dispatch below.
                if (value is ValuePair) {
                    value = value.currentValue
                }

                when (value) {
                    null -> jsonGen.writeNull()
                    is Int -> jsonGen.writeNumber(value)
                    is Long -> jsonGen.writeNumber(value)
                    is Float -> {
                        // NaN and infinities are rejected because plain JSON numbers cannot
                        // represent them.
                        if (value.isInfinite() || value.isNaN()){
                            throw Res.getRuntimeException(Res.ArrayJsonWriterException_1, value)
                        }
                        jsonGen.writeNumber(value)
                    }

                    is Double ->{
                        if (value.isInfinite() || value.isNaN()){
                            throw Res.getRuntimeException(Res.ArrayJsonWriterException_1, value)
                        }
                        jsonGen.writeNumber(value)
                    }

                    is BigDecimal -> jsonGen.writeNumber(value)
                    is Boolean -> jsonGen.writeBoolean(value)
                    is String -> jsonGen.writeString(value)
                    else -> throw Res.getRuntimeException(Res.ArrayJsonWriterException_2, value.javaClass, value)
                }
            } else {
                val dicIndex = colIndex - start
                // A null dimension throws with the whole row and the column index, since it cannot
                // be keyed in the dictionary.
                if (value == null){
                    throw Res.getRuntimeException(Res.CommonException_2, Arrays.toString(row), colIndex)
                }
                val valueStr = metadataBuilder.getNumber(value)
                val dictionary = dictionaries[dicIndex]
                val dValue = dictionary[valueStr]
                if (dValue != null) {
                    jsonGen.writeNumber(dValue)
                } else {
                    // The new index equals the map size, so indices per column run 0, 1, 2 in
                    // order of first appearance; e.g. an unseen value writes "0:valueStr" and a
                    // later repeat writes just 0.
                    val currentIndex = dictionary.size
                    dictionary[valueStr] = currentIndex
                    jsonGen.writeString("$currentIndex:$valueStr")
                }
            }
        }
        jsonGen.writeEndArray()
    }

}
