/*
 * One measure's initial and current value, linked to the next node.
 */
package kd.bos.olap.common

class MetricNode(val measure: Any, val initValue: Any?) {
    var currentValue: Any? = initValue
    var next: MetricNode? = null
}
