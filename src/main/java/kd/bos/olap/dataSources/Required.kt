package kd.bos.olap.dataSources

/**
 * Marks a parameter that must be given.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Required
