/*
 * Filters are nodes in a tree that decide whether a set of dimension keys matches. Each node has
 * at most one parent, and a container links a child to itself through assignParent and unlinks it
 * through removeParent. Freezing a node also freezes everything below it, and after that
 * checkIsFrozen refuses changes. The and and or methods build a new container from two operands.
 * An operand that is already a container of the same kind gives up its children to the result and
 * is left empty.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.computingEngine.IDimensionKeysFilter

abstract class Filter : IDimensionKeysFilter {
    /**
     * Property initializers run before this body, so the frozen argument is the value that stays,
     * not the false from the field initializer.
     */
    constructor(frozen: Boolean) {
        this._isFrozen = frozen
    }

    constructor() : this(false)

    private var _isFrozen: Boolean = false
    private var _parent: Filter? = null
    val parent: Filter?
        get() = _parent

    /**
     * This throws when the child already belongs to another parent. It also throws when this node
     * reports no children yet, so a container must store the child first and then call this.
     */
    protected fun assignParent(child: Filter) {
        if (child._parent != null) {
            throw IllegalArgumentException("$child has a parent.")
        } else if (!hasChildren) {
            throw IllegalArgumentException("$this must add me before.")
        }
        child._parent = this
    }

    /**
     * The membership check is an assert, so it runs only when JVM assertions are enabled.
     * Otherwise the parent link is cleared with no check.
     */
    protected fun removeParent(child: Filter) {
        assert(child.parent == this) { "$child not in my children." }
        child._parent = null
    }

    abstract val hasChildren: Boolean

    abstract val children: Iterator<Filter>
    /**
     * The flag is set before recursing, so calling this again on a frozen node returns at once and
     * does no work.
     */
    open fun freeze() {
        if (!_isFrozen) {
            _isFrozen = true
            if (hasChildren) {
                val it: Iterator<Filter> = children
                while (it.hasNext()) {
                    val child = it.next()
                    child.freeze()
                }
            }
        }
    }

    val isFrozen: Boolean
        get() = _isFrozen

    /**
     * This throws IllegalArgumentException once freeze has run on this node or on one of its
     * ancestors.
     */
    protected fun checkIsFrozen() {
        if (isFrozen) {
            throw IllegalArgumentException("$this is isFrozen.")
        }
    }

    /**
     * Example: with x = AndFilter(a, b), x.and(c) returns a new AndFilter(a, b, c) and leaves x
     * empty. With two leaves a.and(b), the result is AndFilter(a, b). Only operands that are
     * AndFilter are flattened, and only one level deep.
     */
    fun and(filter: Filter): Filter {
        var result = AndFilter()
        var array1: List<Filter>
        if (this is AndFilter) {
            array1 = ArrayList()
            if (this.hasChildren) {
                val it: Iterator<Filter> = this.children
                while (it.hasNext()) {
                    var child = it.next()
                    array1.add(child)
                }
                // The source is cleared after its children are copied out, so the children can be
                // added to the result.
                this.clear()
            }
        } else {
            array1 = listOf(this)
        }

        var array2: List<Filter>
        if (filter is AndFilter) {
            array2 = ArrayList()
            if (filter.hasChildren) {
                val it: Iterator<Filter> = filter.children
                while (it.hasNext()) {
                    val child = it.next()
                    array2.add(child)
                }
                filter.clear()
            }
        } else {
            array2 = listOf(filter)
        }

        // When the operands hold one filter in all, that filter is returned alone. With two empty
        // AndFilters, an empty AndFilter is returned.
        if (array1.size + array2.size == 1) {
            return if (array1.size == 1) array1[0] else array2[0]
        }

        val iterator: Iterator<*> = array1.iterator()
        var item: Any?
        while (iterator.hasNext()) {
            item = iterator.next()
            result.add(item as Filter)
        }

        for (each in array2) {
            result.add(each)
        }

        return result
    }

    /**
     * This works like and, but it flattens OrFilter operands into a new OrFilter. An operand that
     * is an OrFilter is emptied, and so is the argument when it is one.
     */
    fun or(filter: Filter): Filter {
        val container = OrFilter()

        val array1 = if (this is OrFilter) {
            val list = ArrayList<Filter>()
            if (this.hasChildren) {
                val children = this.children
                while (children.hasNext()) {
                    val filter = children.next()
                    list.add(filter)
                }
                this.clear()
            }
            list
        } else {
            listOf(this)
        }

        val array2 = if (filter is OrFilter) {
            val list = ArrayList<Filter>()
            if (filter.hasChildren) {
                val children = filter.children
                while (children.hasNext()) {
                    val f = children.next()
                    list.add(f)
                }
                filter.clear()
            }
            list
        } else {
            listOf(filter)
        }

        if (array1.size + array2.size == 1) {
            return if (array1.size == 1) array1[0] else array2[0]
        }

        for (filter in array1) {
            container.add(filter)
        }

        for (filter in array2) {
            container.add(filter)
        }

        return container
    }

    /**
     * This is the generic form of and/or: the caller passes the empty container of type T that
     * becomes the result. When the operands give only one filter, that filter is returned and
     * container is left unused.
     */
    private inline fun <reified T : ContainerFilter> join(filter: Filter, container: T): Filter {

        val array1 = if (this is T) {
            val list = ArrayList<Filter>()
            if (this.hasChildren) {
                val children = this.children
                while (children.hasNext()) {
                    val filter = children.next()
                    list.add(filter)
                }
                this.clear()
            }
            list
        } else {
            listOf(this)
        }

        val array2: List<Filter> = childrenToList<T>(filter)

        if (array1.size + array2.size == 1) {
            return if (array1.size == 1) array1[0] else array2[0]
        }

        for (filter in array1) {
            container.add(filter)
        }

        for (filter in array2) {
            container.add(filter)
        }

        return container
    }

    // Takes the children out of a container of type T, or wraps any other filter in a single-item list.
    private inline fun <reified T : ContainerFilter> childrenToList(filter: Filter): List<Filter> {

        return if (filter is T) {
            val list = java.util.ArrayList<Filter>()
            if (filter.hasChildren) {
                val children = filter.children
                while (children.hasNext()) {
                    val f = children.next()
                    list.add(f)
                }
                filter.clear()
            }
            list
        } else {
            listOf(filter)
        }
    }
}
