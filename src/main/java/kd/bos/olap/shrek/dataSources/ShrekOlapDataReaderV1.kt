/*
 * Reads a query result stream in three stages: a status line, then JSON metadata lines up to the
 * first line containing the separator, then array rows decoded by ArrayJsonReader. The constructor
 * consumes the metadata before it builds jsonReader, so the reader is already positioned at the
 * data rows. Each row holds the measure values first and then dimension member indexes. getValues
 * swaps each index for member metadata and caches the result per dimension.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader
import java.util.ArrayList

import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

public class ShrekOlapDataReaderV1(
    conn: BoxedHttpConnection,
    reader: BufferedReader,
    info: SelectCommandInfoV1,
    metadataBuilder: IMetadataBuilder
) : AbstractShrekOlapDataReader(conn, reader, info, metadataBuilder) {

    private val jsonReader: ArrayJsonReader
    private val dimensions: ArrayList<DimensionItemV1>
    private val meaSize: Int

    init {
        val metaData = readMetaData()
        //预取节点信息
        metaData.dimensions.forEach {
            // Resolve each dimension by name once, so that getValues can look up members against
            // it.
            it.dimensionMetadata = metadataBuilder.getDimension(it.name);
        }
        // Columns below info.measures.size are read as objects and the rest as int32 member
        // indexes; with 2 measures and fieldCount 5 the types are object, object, int32, int32,
        // int32.
        val dataTypes = (0 until fieldCount).map { if (it < info.measures.size) OlapDataTypes.`object` else OlapDataTypes.int32 }.toTypedArray()
        this.jsonReader = ArrayJsonReader(dataTypes, reader, 1)
        this.dimensions = metaData.dimensions
        this.meaSize = metaData.measures.size
    }

    private fun readMetaData(): SelectMetaDataV1 {
        //第一行为状态行
        var firstText: String? = reader.readLine()
        if (firstText == null)
            throw RuntimeException(Res.shrek_OlapDataReaderException_1);
        // An error status aborts the read, with the whole status line as the exception message.
        if (firstText.startsWith("status is error"))
            throw RuntimeException(firstText)
        //之后直到dataValues之前的各行为元数据
        val metaDataText = StringBuffer()
        // The first line read is appended too unless it holds the separator. The loop stops at end
        // of stream or at the separator line, which is consumed but not added to the metadata
        // text.
        while (firstText != null && firstText.indexOf(separator) < 0) {
            metaDataText.append(firstText)
            firstText = reader.readLine()
        }

        return  JsonHelper.jsonToObject(metaDataText.toString(), SelectMetaDataV1::class.java)
    }

    public override fun next(): Boolean {
        return jsonReader.next()
    }

    /**
     * Measure columns pass through unchanged. For dimension column i, the value is an index into
     * dimensions[i - meaSize]; with meaSize 2, column 3 uses dimensions[1]. Returns fieldCount for
     * a row read, otherwise 0.
     */
    override fun getValues(values:Array<Any?>): Int {
        if(jsonReader.read(values)){
            for ( i in meaSize until values.size){
                val index = values[i] as Int
                val dimensionDef = dimensions[i-meaSize]
                var node = dimensionDef.membersMetadata[index]
                // On a cache miss the member is fetched by its name in members[index] and stored,
                // so later rows with the same index skip the lookup.
                if(node == null){
                    node = metadataBuilder.getMember(dimensionDef.dimensionMetadata, dimensionDef.members[index])
                    dimensionDef.membersMetadata[index] = node
                }
                values[i] = node
            }
            return fieldCount
        }
        return 0
    }
}
