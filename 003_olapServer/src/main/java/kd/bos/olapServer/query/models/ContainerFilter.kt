/*
 * Base class for filters that combine child filters. add, remove and clear go through
 * checkIsFrozen, and they keep each child's parent link in step with the list. toString writes an
 * empty container as keyword(), one child as keyword(child), and more children joined by the
 * keyword with each in parentheses, for example (a) and (b).
 */
package kd.bos.olapServer.query.models

import java.util.ArrayList

abstract class ContainerFilter : Filter() {
    //容器筛选项基类
    private val _children // 起始初始容量为2
            : ArrayList<Filter> = ArrayList(2)

    fun add(child: Filter) {
        checkIsFrozen()
        _children.add(child)
        assignParent(child)
    }

    fun remove(child: Filter) {
        checkIsFrozen()
        _children.remove(child)
        removeParent(child)
    }

    fun clear() {
        checkIsFrozen()
        for (child in _children) {
            removeParent(child)
        }
        _children.clear()
    }

    /**
     * 子节点数量
     */
    val size: Int
        get() = _children.size

    /**
     * 是否有子节点
     */
    override val hasChildren: Boolean
        get() = !_children.isEmpty()

    override val children: Iterator<Filter>
        get() = _children.iterator()

    abstract val keyword: String
    override fun toString(): String {
        if (_children.isEmpty()) return "$keyword()"
        if (_children.size == 1) return "" + keyword + "(" + _children[0] + ")"

        return _children.joinToString(" $keyword ") {
            "($it)"  //筛选项间的运算关系括号也显示
        }
    }
}
