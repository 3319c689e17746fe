package kd.bos.olap.shrek.dataSources

/**
 * As a data class, equality and hashing use both Number and Value.
 */
data class IntStringPair(val Number: Int, val Value: String)
