/*
 * Reads a select result from a line-based text stream: first a JSON metadata header up to the
 * separator line, then rows of measures followed by dimensions, decoded by ArrayJsonReader.
 * Dimension members are not repeated in full. Each dimension keeps a list that grows as new
 * members arrive, and later rows refer to them by index. The init block must run in its order:
 * fieldCount, then the header, then the reader built from the header's data types.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.BufferedReader
import java.io.IOException

import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.shrek.dataSources.AbstractShrekOlapDataReader
import kd.bos.olap.shrek.dataSources.ArrayJsonReader
import kd.bos.olap.shrek.dataSources.IntStringPair
import kd.bos.olap.shrek.dataSources.SelectMetaData
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

class OlapTcpDataReader(private val reader: BufferedReader, private val info: SelectCommandInfo, override val metadataBuilder: IMetadataBuilder) : IOlapDataReader {
    override val fieldCount: Int
    private val metadata: SelectMetaData
    private val jsonReader: ArrayJsonReader
    private val meaSize: Int
    /**
     * One list per dimension, indexed by member number, holding members resolved through
     * metadataBuilder.
     */
    private val numberStringMaps: Array<MutableList<Any>>
    override fun next(): Boolean {
        return jsonReader.next()
    }

    override fun getValues(values: Array<Any?>): Int {
        // Fills values with the next row, returning fieldCount when a row was read and 0
        // otherwise.
        if (jsonReader.read(values)) {
            var i = meaSize
            val end = values.size
            if (i < end)
                do {

                    // Maps a value slot to its dimension. With 2 measures and 5 slots, slots 2, 3
                    // and 4 use lists 0, 1 and 2.
                    val dicIndex = i++ - meaSize
                    val memberData = values[i - 1]
                    val map = numberStringMaps[dicIndex]
                    // a member is sent as an index into the already resolved members, or as a new index/value pair
                    when (memberData) {
                        is Int -> values[i - 1] = map[memberData]

                        is IntStringPair -> {
                            // New members must arrive in order, so a list holding 3 members only
                            // accepts number 3.
                            require(memberData.number == map.size)
                            val dim = metadata.dimensions[dicIndex]
                            val member = metadataBuilder.getMember(dim.dimensionMetadata, memberData.value)
                            map.add(member)
                            values[i - 1] = member
                        }

                        else -> throw Res.getRuntimeException(Res.shrek_OlapDataReaderException_4, memberData)
                    }

                } while (i < end)
            return fieldCount
        } else
            return 0
    }

    override fun close() {
        try {
            reader.close()
        } catch (ex: IOException) {
            throw RuntimeException(ex.message, ex)
        }
    }

    override fun getFieldName(index: Int): String {
        when {
            index < 0 -> throw RuntimeException(Res.shrek_OlapDataReaderException_2)
            index < info.measures.size -> return info.measures[index]
            // Names follow slot order. With 2 measures and 3 dimensions, index 3 gives
            // dimensions[1].
            index < info.dimensions.size + info.measures.size -> return info.dimensions[index - info.measures.size]
            else -> throw RuntimeException(Res.shrek_OlapDataReaderException_3)
        }
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        when {
            index < 0 -> throw RuntimeException(Res.shrek_OlapDataReaderException_2)
            index < info.measures.size -> return MetadataTypes.Measure
            index < info.dimensions.size + info.measures.size -> return MetadataTypes.Dimension
            else -> throw RuntimeException(Res.shrek_OlapDataReaderException_3)
        }
    }

    private fun readMetaData(): SelectMetaData {
        var line: String? = reader.readLine() ?: throw RuntimeException(Res.shrek_OlapDataReaderException_1)
        // An error reply arrives as a first line with this prefix, and the whole line becomes the
        // exception message.
        if (line?.startsWith("status is error") == true) {
            throw RuntimeException(line)
        }
        val sb = StringBuffer()
        // The separator line ends the header and is consumed but not parsed. If the stream ends
        // first, the lines read so far are parsed.
        while (line != null && !line.contains(AbstractShrekOlapDataReader.separator)) {
            sb.append(line)
            line = reader.readLine()
        }
        return JsonHelper.jsonToObject(sb.toString(), SelectMetaData::class.java)
    }

    init {
        // A distinct select carries no measures, so fieldCount and the slot layout count
        // dimensions only.
        if (info is DistinctSelectCommandInfo) {
            info.measures = ArrayList<String>()
        }
        fieldCount = info.dimensions.size + info.measures.size
        metadata = readMetaData()
        for (dim in metadata.dimensions) {
            dim.dimensionMetadata = metadataBuilder.getDimension(dim.name)
        }
        jsonReader =
                run {
                    val measures = metadata.measures
                    val dimensions = metadata.dimensions
                    val measureSize = info.measures.size
                    // Each slot gets its data type from the header: measure types first, then
                    // dimension types shifted by the measure count.
                    ArrayJsonReader(Array(fieldCount) { if (it < measureSize) measures[it].dataType else dimensions[it - measureSize].dataType }, reader)
                }
        meaSize = metadata.measures.size
        numberStringMaps = Array(metadata.dimensions.size) { ArrayList<Any>() }

    }
}
