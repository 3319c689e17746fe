/*
 * Selects between the two dynamic-calculation versions, V1 and V2.
 */
package kd.bos.olap.dataSources

enum class DynamicCalcVersion {
    V1,
    V2
}
