/*
 * Defines what a command can run: row readers and cell sets described by an IMetadataBuilder, row
 * writers, and compute, metadata, recovery, backup and function steps.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.metadata.IMetadataBuilder

interface IOlapCommand {
	@Throws(Exception::class)
	fun executeNonQuery()

	@Throws(Exception::class)
	fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader

	@Throws(Exception::class)
	fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet

	/**
	 * Unlike the reader and cell set calls, creating a writer declares no checked exception.
	 */
	fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter

	fun executeCompute()

	fun updateMetadata()

	fun executeRecovery()

	fun executeBackup()

	fun executeFunction(): PropertyBag
}
