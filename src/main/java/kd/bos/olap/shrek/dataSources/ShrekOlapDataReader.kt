/*
 * Reads a Shrek query reply: first JSON metadata lines up to the separator line, then rows through
 * ArrayJsonReader, with measures first and dimensions after. Each dimension value arrives either
 * as a new number-name pair, which is resolved to a member and cached for that dimension, or as a
 * bare number that points back into that cache. Property initialisers run in declaration order, so
 * readMetaData consumes the header before init builds the row reader.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader

import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

class ShrekOlapDataReader(conn: BoxedHttpConnection, reader: BufferedReader,
        info: SelectCommandInfo,
        metadataBuilder: IMetadataBuilder)
    : AbstractShrekOlapDataReader(conn, reader, info, metadataBuilder) {
    private val jsonReader: ArrayJsonReader
    private val metadata = readMetaData()
    private val meaSize: Int
    private val numberStringMaps: Array<MutableList<Any>>

    init {
        metadata.dimensions.forEach {
            it.dimensionMetadata = metadataBuilder.getDimension(it.name)
        }

        val measures = metadata.measures
        val dimensions = metadata.dimensions
        val meaSize = info.measures.size
        // Measure types come first. With 2 measures, indexes 0 and 1 come from measures and index
        // 2 from dimensions[0]. This meaSize comes from the command, while the field set below
        // uses the metadata count.
        val storageTypes = Array(fieldCount) { index ->
            if (index < meaSize) {
                measures[index].dataType
            } else {
                dimensions[index - meaSize].dataType
            }
        }
        jsonReader = ArrayJsonReader(storageTypes, reader)
        this.meaSize = metadata.measures.size
        val dimensionCount = metadata.dimensions.size
        // Holds one cache per dimension, indexed by the number the server gives each member.
        numberStringMaps = Array(dimensionCount) { _ -> mutableListOf() }
    }

    private fun readMetaData(): SelectMetaData {
        var line = reader.readLine()
        if (line == null) {
            throw RuntimeException(Res.shrek_OlapDataReaderException_1)
        }
        // An error reply is thrown with the server's own line as the message.
        if (line.startsWith("status is error")) {
            throw RuntimeException(line)
        }
        val sb = StringBuffer()
        // Lines are joined until the first line containing separator; that line is consumed and
        // dropped. If no such line appears, all remaining input is parsed as metadata.
        while (line != null && line.indexOf(separator) < 0) {
            sb.append(line)
            line = reader.readLine()
        }
        return JsonHelper.jsonToObject(sb.toString(), SelectMetaData::class.java)
    }

    override fun getValues(values: Array<Any?>): Int {
        if (jsonReader.read(values)) {
            // notice : prepare the member value.
            val meaSize = this.meaSize
            var i = meaSize
            val end = values.size
            if (i < end) {
                do {
                    val dicIndex = i - meaSize
                    val memberData = values[i]
                    val numStrMap = numberStringMaps[dicIndex]
                    when (memberData) {
                        is Int -> {
                            // A repeated member is sent as its number only and is looked up in the
                            // cache.
                            values[i] = numStrMap[memberData]
                        }
                        is IntStringPair -> {
                            // A new member must carry the next free number, e.g. the third new
                            // member of a dimension has number 2; otherwise require throws
                            // IllegalArgumentException.
                            require(memberData.number == numStrMap.size)
                            val dimension = metadata.dimensions[dicIndex]
                            val member = metadataBuilder.getMember(dimension.dimensionMetadata, memberData.value)
                            numStrMap.add(member)
                            values[i] = member
                        }
                        else -> throw Res.getRuntimeException(Res.shrek_OlapDataReaderException_4,
                                memberData)
                    }
                    i += 1

                } while (i < end)
            }
            // Returns fieldCount when a row was read and 0 when there was none.
            return fieldCount
        }
        return 0
    }

    override fun next(): Boolean {
        return jsonReader.next()
    }
}
