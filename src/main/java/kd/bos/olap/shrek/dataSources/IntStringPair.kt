package kd.bos.olap.shrek.dataSources

/**
 * As a data class, equality and hashing use both number and value.
 */
data class IntStringPair(val number: Int, val value: String)
