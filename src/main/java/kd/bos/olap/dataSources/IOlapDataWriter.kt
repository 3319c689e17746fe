package kd.bos.olap.dataSources

import java.io.Closeable

import kd.bos.olap.metadata.MetadataTypes

/**
 * Extends Closeable, so a writer can be released with use or try-with-resources.
 */
interface IOlapDataWriter : Closeable {
	/**
	 * 设置值
	 * @param values 值
	 */
	@Throws(Exception::class)
	fun setValues(values: Array<Any?>)

	/**
	 * 字段数量
	 */
	val fieldCount: Int

	/**
	 * 字段的名字
	 * @param index 字段位序
	 */
	fun getFieldName(index: Int): String

	/**
	 * 字段的元数据类型
	 * @param index 字段位序
	 */
	fun getMetadataType(index: Int): MetadataTypes

	/**
	 * 刷新当前行
	 */
	@Throws(Exception::class)
	fun flush()
}
