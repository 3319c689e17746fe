/*
 * Reads rows forward: next advances and reports whether a row exists, getValues fills a caller's
 * array, and fields are described by index.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes

interface IOlapDataReader {
	@Throws(Exception::class)
	operator fun next(): Boolean

	@Throws(Exception::class)
	fun getValues(values: Array<Any?>): Int

	val fieldCount: Int

	@Throws(Exception::class)
	fun close()

	fun getFieldName(index: Int): String

	fun getMetadataType(index: Int): MetadataTypes

	val metadataBuilder: IMetadataBuilder
}
