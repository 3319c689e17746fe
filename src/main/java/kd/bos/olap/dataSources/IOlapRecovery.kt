/*
 * Declares one no-argument recovery operation that returns nothing to callers.
 */
package kd.bos.olap.dataSources

interface IOlapRecovery {
    fun recovery()
}
