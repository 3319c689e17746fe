/*
 * Stores measure values as a singly linked list of MetricNode, newest first; lookups and updates
 * stop at the first node whose measure is equal.
 */
package kd.bos.olap.common

class MetricLinkedList {
    var first: MetricNode? = null

    fun getValue(measure: Any): Any? {
        var current = first
        while (current != null) {
            if (measure == current.measure) {
                return current.currentValue
            }
            current = current.next
        }
        // Null means either no node for the measure or a node holding null.
        return null
    }

    internal fun add(metric: MetricNode) {
        // A node still linked elsewhere would splice its tail into this list.
        require(metric.next == null)
        metric.next = first
        first = metric
    }

    private fun remove(metric: MetricNode) {
        var current = first
        var pre :MetricNode? = null
        while (current != null) {
            if (metric === current) {
                if (pre != null) {
                    pre.next = current.next
                } else {
                    first = current.next
                }
                break
            }
            pre = current
            current = current.next
        }
    }

    fun update(measure: Any, metricValue: Any?, isFromQuery: Boolean) {
        var current = first
        var found = false
        while (current != null) {
            if (current.measure == measure) {
                found = true
                // A null value over a null initial value drops the node only for query updates;
                // other callers keep it holding null.
                if (metricValue == null && current.initValue == null) {
                    if (isFromQuery) {
                        remove(current)
                    }
                    else{
                        current.currentValue = metricValue
                    }
                } else {
                    current.currentValue = metricValue
                }
                break
            }
            current = current.next
        }
        if (!found) {
            // Unknown measures get a new node with a null initial value, prepended.
            val newNode = MetricNode(measure, null)
            newNode.currentValue = metricValue
            add(newNode)
        }

    }

}
