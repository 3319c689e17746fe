/*
 * Stores measure values keyed by dimension-member coordinates: each MembersKey in the map owns a
 * linked list of nodes, one per measure that has a value. The set is built either from a query
 * reader, where parse fills the map, or empty from plain string names. Every get, set and remove
 * call first turns its coordinate into a MembersKey and checks that it has one value per
 * dimension. Save lays out each entry as measure ValuePairs followed by dimension members,
 * arranged to match the writer's fields, and then flushes. isFromQuery, fixed by the constructor,
 * decides whether a null set creates an entry and whether unchanged rows are written.
 */
package kd.bos.olap.common

import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.dataSources.OlapDataWriter
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import kd.bos.olap.util.Res

/**
 * 用于查询、更新和保存多个实体的数据的集合。通过坐标（维值）查找和更新实体
 *
 * @property isFromQuery 是否由查询结果集创建
 */
class CellSet {
    /**
     * Holds one entry per coordinate; it is a HashMap, so iteration, toString and Save visit
     * entries in no fixed order.
     */
    private val valueMap: MutableMap<MembersKey, MetricLinkedList> = HashMap()
    private val metadataBuilder: IMetadataBuilder
    /**
     * For a reader-built set this follows the reader's column order, so parse can index it by
     * column; for a string-built set it holds the measures first, then the dimensions.
     */
    private val fields: Array<Any>
    private val dimensions: Array<Any>
    private val measures: Array<Any>

    /**
     * When true, setting null on a missing coordinate adds nothing and Save writes only changed
     * rows; when false, set always creates the entry and Save writes every row.
     */
    var isFromQuery = true

    /**
     * 构造函数
     *
     * @param reader 通过读取查询结果集创建CellSet对象
     * */
    constructor(reader: OlapDataReader) {

        isFromQuery = true
        //初始化元数据
        val mb = reader.metadataBuilder
        metadataBuilder = mb

        val dims = mutableListOf<Any>()
        val meas = mutableListOf<Any>()
        val fieldCount = reader.fieldCount
        val fs = mutableListOf<Any>()
        for (index in 0 until fieldCount) {
            val fieldName = reader.getFieldName(index)

            val info: Any
            val metadataType = reader.getMetadataType(index)

            // Each column must be a measure or a dimension, or CellSetException_1 is thrown; dims
            // keeps the reader's dimension order, which is the order parse uses to build keys.
            info = when (metadataType) {
                MetadataTypes.Measure -> {
                    val mea = mb.getMeasure(fieldName)
                    meas += mea
                    mea
                }
                MetadataTypes.Dimension -> {
                    val dim = mb.getDimension(fieldName)
                    dims += dim
                    dim
                }
                else -> {
                    throw Res.getRuntimeException(Res.CellSetException_1, fieldName)
                }
            }

            fs += info
        }

        fields = fs.toTypedArray()
        dimensions = dims.toTypedArray()
        measures = meas.toTypedArray()

        // These checks run before parse, so a reader lacking dimensions or measures fails without
        // consuming any rows.
        require(dimensions.isNotEmpty()) { "dimensions.isEmpty()" }
        require(measures.isNotEmpty()) { "measures.isEmpty()" }

        parse(reader)
    }

    /**
     * 构造函数
     *
     * @param dimensions 普通字符串维度集
     * @param measures 普通字符串度量集
     */
    constructor(dimensions: Array<String>, measures: Array<String>) {

        require(dimensions.isNotEmpty()) { "dimensions.isEmpty()" }
        require(measures.isNotEmpty()) { "measures.isEmpty()" }

        isFromQuery = false
        val mb = StringMetadataBuilder
        metadataBuilder = mb

        // Example: dimensions ["A","B"] and measures ["M"] give fields [M, A, B].
        val _dims = Array(dimensions.size) { mb.getDimension(dimensions[it]) }
        this.dimensions = _dims
        val _measures = Array(measures.size) { mb.getMeasure(measures[it]) }
        this.measures = _measures

        val meaSize = _measures.size
        fields = Array(meaSize + _dims.size) {
            if (it < meaSize) _measures[it] else _dims[it - meaSize]
        }
    }

    private fun parse(reader: OlapDataReader) {
        val fieldCount = reader.fieldCount
        // This buffer is reused for every row; values are copied out of it into nodes and keys
        // before the next read.
        val values = arrayOfNulls<Any>(fieldCount)
        val keysList = mutableListOf<Any>()
        // Column types are read once rather than per row.
        val types = Array(fieldCount) { reader.getMetadataType(it) }
        while (reader.next()) {
            reader.getValues(values)
            keysList.clear()
            // A new list is needed per row because it is stored in valueMap.
            val linkedList = MetricLinkedList()

            for (index in 0 until fieldCount) {
                val fieldValue = values[index]
                when (types[index]) {
                    MetadataTypes.Measure -> {
                        // A null measure value gets no node, so that measure is simply absent for
                        // the coordinate.
                        if (null != fieldValue) {
                            val node = MetricNode(fields[index], fieldValue)
                            linkedList.add(node)
                        }
                    }

                    // Dimension values must be non-null, or !! throws.
                    MetadataTypes.Dimension -> keysList += fieldValue!!

                    else -> throw Res.getRuntimeException(Res.CellSetException_2, types[index])
                }
            }
            // A row whose measures are all null is not stored, and a repeated coordinate replaces
            // the earlier row's list.
            if (linkedList.first != null) {
                val keys = keysList.toTypedArray()
                // toTypedArray copies, so clearing keysList for the next row leaves this key
                // unchanged.
                val membersKey = MembersKey(keys, metadataBuilder)
                valueMap[membersKey] = linkedList
            }
        }

    }

    /**
     * 用维度成员和度量名得到实体的具体度量值
     * @param coordinates Array<String> 多个维度成员的Number
     * @param metricName 实体的度量名
     * @return Any 实体的具体度量值
     */
    operator fun get(coordinates: Array<String>, metricName: String): Any? {
        // No clone is made, because this key is only used for lookup and never stored.
        val key = stringArrayToMembersKey(coordinates, false)
        val list = valueMap[key]
        return list?.getValue(stringToMeasure(metricName))
    }

    /**
     * If the only measure equals the name, that stored object is reused; otherwise the metadata
     * builder resolves the name.
     */
    private fun stringToMeasure(metricName: String) =
            if (measures.size == 1 && measures[0] == metricName)
                measures[0]
            else
                metadataBuilder.getMeasure(metricName)

    private fun stringArrayToMembersKey(coordinates: Array<String>, cloneKey: Boolean): MembersKey {
        // Example: with 3 dimensions, a 2-element coordinate throws CellSetException_3 with 2.
        if (coordinates.size != dimensions.size)
            throw Res.getRuntimeException(Res.CellSetException_3, coordinates.size)

        // With StringMetadataBuilder the strings themselves form the key, cloned when it will be
        // stored; otherwise each string is resolved to a member of the dimension at the same
        // position.
        val keys = if (metadataBuilder is StringMetadataBuilder) {
            if (cloneKey) coordinates.clone() else coordinates
        } else {
            Array<Any>(coordinates.size) {
                metadataBuilder.getMember(dimensions[it], coordinates[it])
            }
        }
        return MembersKey(keys, metadataBuilder)
    }

    /**
     * 用维度成员得到第一个度量字段的值
     * @param membersKey 坐标
     * @return Any 实体的具体度量值
     */
    operator fun get(membersKey: MembersKey): Any? {
        return get(membersKey, measures[0])
    }

    /**
     * 用维度成员得到第一个度量字段的值
     * @param members 由多个维度成员组成的坐标
     * @return Any 实体的具体度量值
     */
    operator fun get(members: Array<Any>): Any? {
        return get(MembersKey(members, metadataBuilder), measures[0])
    }

    /**
     * 用维度成员和度量得到实体的具体度量值
     * @param membersKey 坐标
     * @param measure 度量
     * @return Any 实体的具体度量值
     */
    operator fun get(membersKey: MembersKey, measure: Any): Any? {
        if (membersKey.size != dimensions.size)
            throw Res.getRuntimeException(Res.CellSetException_3, membersKey.size)

        // An unknown coordinate yields null.
        val list = valueMap[membersKey]
        return list?.getValue(measure)
    }

    /**
     * 用维度成员和度量名更新实体的具体度量值
     * @param coordinates Array<String> 多个维度成员的Number
     * @param metricName 实体的度量名
     * @param metricValue 实体的具体度量值
     */
    operator fun set(coordinates: Array<String>, metricName: String, metricValue: Any?) {
        set(stringArrayToMembersKey(coordinates, true), stringToMeasure(metricName), false, metricValue)
    }

    /**
     * 用维度成员更新第一个度量字段的值
     * @param membersKey 坐标
     * @param metricValue 度量值
     */
    operator fun set(membersKey: MembersKey, metricValue: Any?) {
        set(membersKey, measures[0], true, metricValue)
    }

    /**
     * 用维度成员更新第一个度量字段的值
     * @param members 由多个维度成员组成的坐标
     * @param metricValue 度量值
     */
    operator fun set(members: Array<Any>, metricValue: Any?) {
        set(MembersKey(members, metadataBuilder), measures[0], true, metricValue)
    }

    /**
     * 用维度成员和度量更新实体的具体度量值
     * @param membersKey 坐标
     * @param measure 度量
     * @param metricValue 度量值
     */
    operator fun set(membersKey: MembersKey, measure: Any, metricValue: Any?) {
        set(membersKey, measure, true, metricValue)
    }

    /**
     * 用维度成员和度量更新实体的具体度量值
     * @param membersKey 坐标
     * @param measure 度量
     * @param cloneKey 是否克隆key
     * @param metricValue 度量值
     */
    operator fun set(membersKey: MembersKey, measure: Any, cloneKey: Boolean, metricValue: Any?) {
        if (membersKey.size != dimensions.size)
            throw Res.getRuntimeException(Res.CellSetException_3, membersKey.size)

        // The arity check above runs before the lookup, so a wrong-sized key fails even when it is
        // absent.
        val metricsLink = valueMap[membersKey]

        if (metricsLink == null) {
            // Example: in a query-built set, set(k, m, null) for a missing k does nothing; a
            // string-built set creates the entry even for null.
            if (metricValue != null || !isFromQuery) {
                val newLink = MetricLinkedList()
                newLink.update(measure, metricValue, isFromQuery)
                // Cloning keeps the stored key separate from the caller's MembersKey object.
                valueMap[if (cloneKey) membersKey.clone() else membersKey] = newLink
            }
        } else {
            metricsLink.update(measure, metricValue, isFromQuery)
        }

    }

    /**
     * 通过坐标删除一个实体
     * @param coordinates 坐标
     * @return Boolean 删除1个或多个值返回ture，一个值也没删除返回false
     */
    fun remove(coordinates: Array<String>): Boolean {
        return remove(stringArrayToMembersKey(coordinates, false))
    }

    /**
     * 通过多个维度成员确定的坐标删除一个实体
     * @param members 由多个维度成员组成的坐标
     * @return Boolean 删除1个或多个值返回ture，一个值也没删除返回false
     */
    fun remove(members: Array<Any>): Boolean {
        return remove(MembersKey(members, metadataBuilder))
    }

    /**
     * 通过坐标删除一个实体
     * @param membersKey 坐标
     * @return Boolean 删除1个或多个值返回ture，一个值也没删除返回false
     */
    fun remove(membersKey: MembersKey): Boolean {
        if (membersKey.size != dimensions.size)
            throw Res.getRuntimeException(Res.CellSetException_3, membersKey.size)

        // Removes every measure of the coordinate; true only if the coordinate existed.
        return valueMap.remove(membersKey) != null
    }

    /**
     * 将修改的值保存到储存位置
     * @param writer 写入目标
     */
    @Suppress("UNCHECKED_CAST")
    fun Save(writer: OlapDataWriter) {

        val writerDims = ArrayList<String>()
        val writerMeas = ArrayList<String>()

        val count = writer.fieldCount
        for (ind in 0 until count) {

            val type = writer.getMetadataType(ind)

            // Any field that is not a Dimension is treated as a measure.
            if (MetadataTypes.Dimension == type)
                writerDims.add(writer.getFieldName(ind))
            else
                writerMeas.add(writer.getFieldName(ind))
        }

        // Measures take the first offset slots of each row and dimensions follow. Example: writer
        // fields [D1, M1, D2] give the row [pair(M1), D1, D2].
        val offset = writerMeas.size
        val meaMaps = createWriteMeaMaps(writerMeas)//度量与writer中的索引
        val dimMaps = createWriteDimMaps(writerDims)//维度index

        val values = arrayOfNulls<Any>(offset + writerDims.size)
        // The ValuePair objects are created once and reused for every row, so the writer receives
        // the same array each time.
        for (index in 0 until meaMaps.size) {
            values[index] = ValuePair(null, null)
        }

        for ((key, value) in valueMap) {

            // Resetting the pairs stops a measure missing from this entry from carrying over the
            // previous row's values.
            clear(values, offset)

            for (index in dimMaps.indices)//填维度
                // dimMaps maps the writer's dimension position to this set's dimension index
                // within the key.
                values[index + offset] = key[dimMaps[index]]

            var isUpdated = false
            var metricNode = value.first
            while (null != metricNode) {
                // A row counts as updated if any node's initValue differs from its currentValue.
                isUpdated = isUpdated || metricNode.initValue != metricNode.currentValue

                // getValue throws NoSuchElementException when the entry holds a measure that the
                // writer has no field for.
                val node = values[meaMaps.getValue(metricNode.measure)] as ValuePair
                node.currentValue = metricNode.currentValue
                node.initValue = metricNode.initValue

                metricNode = metricNode.next
            }

            when {
                // Query-built sets write only updated rows; string-built sets write all rows.
                isFromQuery && isUpdated -> writer.setValues(values)
                !isFromQuery -> writer.setValues(values)
                else -> continue
            }
        }

        // Flushing happens once, after all rows are passed to the writer.
        writer.flush()
    }

    /**
     * Only the first size slots, the measure pairs, are reset; dimension slots are overwritten per
     * row.
     */
    private fun clear(values: Array<Any?>, size: Int) {
        for (index in 0 until size) {
            val v = values[index] as? ValuePair
            if (null != v) {
                v.initValue = null
                v.currentValue = null
            }
        }
    }

    private fun createWriteDimMaps(writerDims: ArrayList<String>): IntArray {
        // Keys are the builder's number for each dimension, which must match the writer's field
        // names.
        var maps = HashMap<String, Int>()
        for (i in dimensions.indices) {
            val dim = dimensions[i]
            val m = metadataBuilder.getNumber(dim)
            maps[m] = i
        }

        val result = IntArray(writerDims.size)
        for (i in result.indices) {
            // A writer dimension unknown to this set throws CellSetException_4; set dimensions the
            // writer lacks are not written.
            result[i] = maps[writerDims[i]]
                    ?: throw Res.getRuntimeException(Res.CellSetException_4, writerDims[i])
        }
        return result
    }

    private fun createWriteMeaMaps(writerMeas: ArrayList<String>): Map<Any, Int> {
        // With a single matching measure on both sides, the stored measure object maps straight to
        // slot 0 without resolving the name.
        if (writerMeas.size == 1
                && measures.size == 1
                && metadataBuilder.getNumber(measures[0]) == writerMeas[0]) {
            return mapOf(measures[0] to 0)
        }

        val meas = HashMap<Any, Int>(writerMeas.size)
        for (index in 0 until writerMeas.size) {
            // Node measures must equal these resolved objects for the lookup in Save to find their
            // slot.
            meas[metadataBuilder.getMeasure(writerMeas[index])] = index
        }
        return meas
    }

    /**
     * 实体数量
     */
    val count: Int get() = valueMap.size

    /**
     * 获取满足指定度量的数据集
     *
     * @param measureName 度量
     * @return 满足指定度量的数据集
     */
    fun getMetricEntries(measureName: String): Iterator<Pair<MembersKey, Any?>> =
            Itr(stringToMeasure(measureName))

    /**
     * 获取满足指定度量的数据集
     *
     * @param measureName 度量
     * @return 满足指定度量的数据集
     */
    fun getMutableMetricEntries(measureName: String): MutableIterator<Pair<MembersKey, Any?>> =
            MutableItr(stringToMeasure(measureName))

    /**
     * 输出所有数据
     * @return String
     */
    override fun toString(): String {

        val result = StringBuilder()
        // Entries with no non-null measure give an empty row and are skipped; rows are joined by
        // newlines, with no trailing newline.
        for (elem in valueMap) {
            val row = entryToString(elem)
            if (row.isNotEmpty()) {
                if (result.isNotEmpty())
                    result.append("\n")

                result.append(row)
            }
        }
        return result.toString()
    }

    private fun entryToString(entry: Map.Entry<MembersKey, MetricLinkedList>): StringBuilder {
        val result = StringBuilder("[")

        var invalidFlg = true
        result.append(entry.key.toString())

        // Example: measures M1=5 and M2=null give "[key, M1=5]"; with a single measure the name is
        // left out, as in "[key, 5]".
        for (m in measures) {
            val v = entry.value.getValue(m)
            if (v != null) {
                invalidFlg = false
                result.append(", ")
                if (measures.size > 1)
                    result.append(metadataBuilder.getNumber(m) + "=")
                result.append(v.toString())
            }
        }

        return if (invalidFlg)
            StringBuilder()
        else
            result.append("]")
    }

    /**
     * 只遍历指定度量值不为空的实体
     *
     * @param measure 度量
     */
    inner class Itr(private val measure: Any) : Iterator<Pair<MembersKey, Any?>> {

        private var cursor = valueMap.iterator()
        private var currentKeys: MembersKey? = null
        private var currentValue: Any? = null

        /**
         * Advances the cursor and keeps the match for next, until next takes it, so a second hasNext
         * does not skip it. next must follow a hasNext that returned true, otherwise the !! throws.
         */
        override fun hasNext(): Boolean {
            if (currentKeys != null) return true
            while (cursor.hasNext()) {
                val entry = cursor.next()
                // Entries whose value for this measure is null are skipped.
                currentValue = entry.value.getValue(measure)
                if (null != currentValue) {
                    currentKeys = entry.key
                    return true
                }
            }
            return false
        }

        override fun next(): Pair<MembersKey, Any> = Pair(currentKeys!!, currentValue!!).also { currentKeys = null }
    }

    /**
     * Unlike Itr, this yields every entry, including those whose value for the measure is null;
     * remove deletes the whole coordinate from valueMap.
     */
    private inner class MutableItr(private val measure: Any) : MutableIterator<Pair<MembersKey, Any?>> {
        private var cursor = valueMap.iterator()

        override fun hasNext() = cursor.hasNext()

        override fun next(): Pair<MembersKey, Any?> {
            val current = cursor.next()
            return Pair(current.key, current.value.getValue(measure))
        }

        override fun remove() = cursor.remove()
    }
}
