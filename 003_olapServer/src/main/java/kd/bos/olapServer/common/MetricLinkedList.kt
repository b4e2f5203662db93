/*
 * Singly linked list of named metric values, newest first. update sets the value of the node with
 * the given name or prepends a new one; getValue returns the first match, or null when absent.
 */
package kd.bos.olapServer.common

class MetricLinkedList {
    var first : MetricNode? = null;
    fun getValue(metricName: String): Any? {
        var p = first;
        while (p !== null) {
            if (metricName == p.name) return p.currentValue;
            p = p.next;
        }
        return null;
    }

    fun add(metric: MetricNode) {
        // A node already linked to a successor is rejected, so lists cannot share tails.
        require(metric.next == null);
        metric.next = first;
        first = metric;
    }

    private fun remove(metric: MetricNode) {
        var p = first;
        var pre: MetricNode? = null;
        while (p !== null) {
            if (metric == p) {
                if (pre != null) pre.next = p.next;
                else first = p.next;
                break;
            }
            pre = p;
            p = p.next;
        }
    }

    fun update(metricName: String, metricValue: Any?, isFromQuery: Boolean) {
        var p = first;
        while (p !== null) {
            if (p.name == metricName) {
                // A null coming from a query, on a node with no initial value, drops the node
                // instead of storing null.
                if (metricValue == null &&
                    p.initValue == null &&
                    isFromQuery
                ) remove(p);
                else p.currentValue = metricValue;
                return;
            }
            p = p.next;
        }
        p = MetricNode(metricName, null);
        p.currentValue = metricValue;
        add(p);
    }
}
