package kd.bos.olap.shrek.dataSources

/**
 * Holds a mutable, nullable list of values, empty by default.
 */
class DataValues(var dataValues: List<Any?> = ArrayList())
