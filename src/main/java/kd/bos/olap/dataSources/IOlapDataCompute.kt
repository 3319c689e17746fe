/*
 * Declares one no-argument compute step that returns nothing to callers.
 */
package kd.bos.olap.dataSources

interface IOlapDataCompute {
	fun computing()
}
