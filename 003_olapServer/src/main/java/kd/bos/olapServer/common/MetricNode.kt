/*
 * Metric list node with initial and current values; equality compares names only.
 */
package kd.bos.olapServer.common

class MetricNode(val name: String, val initValue: Any?) {
    var currentValue: Any?;
    var next: MetricNode? = null;

    init {
        currentValue = initValue;
    }

    public override fun equals(other: Any?): Boolean {
        return name == (other as MetricNode).name;
    }
}
