/*
 * Declares one no-argument backup operation that returns nothing to callers.
 */
package kd.bos.olap.dataSources

interface IOlapBackup {
	fun backup()
}
