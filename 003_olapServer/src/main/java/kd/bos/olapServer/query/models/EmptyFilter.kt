/*
 * Filter that matches no key. It is a leaf, so reading children throws, and its text form is
 * "empty".
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

/// <summary>
/// 空筛选项
/// </summary>
internal class EmptyFilter : Filter() {

    /**
     * 是否有子节点
     */
    override val hasChildren: Boolean
        get() = false

    override val children: Iterator<Filter>
        get() = throw NotSupportedException()

    override fun toString(): String {
        return "empty"
    }

    /**
     * Unlike an AndFilter with no children, which matches every key.
     */
    override fun match(keys: IDimensionKeys): Boolean {
        return false
    }
}
