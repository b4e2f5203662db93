/*
 * Rewrites a tree of Filter nodes into a simpler equivalent by walking it bottom-up and applying
 * the rewrite steps a subclass lists through stepCount and getStep. The steps drop empty or
 * redundant nodes, merge filters on one dimension, flatten nested And/Or containers and factor
 * shared conditions out of Or branches. walk visits every child before its parent and tries each
 * step on the node in index order. On the first step that reports a change, walk swaps the node in
 * its parent for the step's replacement nodes and walks those again. Steps change the tree in
 * place, and temporary child lists come from a ListPool, one of which is shared between instances
 * through an atomic reference.
 */
package kd.bos.olapServer.query.models

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Dimension

/**
 * 逻辑优化提取类。
 */
internal
/**
 * filter is the root of the tree and is changed in place, so once the root itself is replaced or
 * removed only the value returned by optimize holds the result.
 */
abstract class AbstractModelOptimizer(val filter: Filter?) {

    private
    /**
     * Takes the shared nine-slot pool if no other instance holds it, leaving null in the static
     * slot so other instances fall back to a private four-slot pool; the pool is taken at
     * construction, not when optimize runs.
     */
    val _listPool = staticListPool.getAndSet(null) ?: ListPool(4)

    fun optimize(): Filter? {
        val root = filter
        // A null result means the whole tree was removed, e.g. a root container with no children
        // hit by removeEmptyContainerStep.
        val result = walk(root)
        // Only the shared pool has capacity 9, so a private four-slot pool is dropped here, and
        // compareAndSet hands the shared one back only while the static slot is still empty.
        if (_listPool.capacity == 9)
            staticListPool.compareAndSet(null, _listPool)
        return result
    }

    private
    /**
     * Returns what now stands where current stood: current itself when no step changes it, null
     * when it was removed, otherwise the walk result of the last replacement node, in list order,
     * whose walk is non-null.
     */
    fun walk(current: Filter?): Filter? {
        if (current == null)
            return null
        // 替换前递归子节点
        if (current.hasChildren) {
            // A node reporting children must be a container, since only containers can be
            // snapshotted and rewritten here.
            if (current !is ContainerFilter)
                throw NotSupportedException()
            // 需要先获取一个子节点数组，因为walk方法可能会修改当前节点的children
            val children = getChildrenArray(current)
            // 先递归实际存在的子节点
            for (i in children.size - 1 downTo 0) {
                val child = children[i]
                // Children are walked last to first, and their return values are ignored because
                // replaceChildren has already placed each child's replacements into current.
                walk(child)
            }
            // walk方法当前已不再需要子节点数据
            _listPool.release(children)
        }
        // 父容器节点
        val parentContainer = current.parent as? ContainerFilter
        // 依次执行各替换步骤
        for (stepIndex in 0..stepCount - 1) {
            // Later steps see the node only if every earlier step returned NotChanged or handed
            // back the node itself.
            val replaceFun = getStep(stepIndex)
            val result = replaceFun(current)
            // Comparison is by reference, so NullResult, which also has a null newChild, still
            // counts as a change and removes current.
            if (result == NotChanged || result.newChild == current)
                continue
            // 替换并且需要再次遍历新的子节点（例如新子节点也需满足规则从而可二次替换）
            val newChildren = replaceChildren(result, parentContainer, current)
            var i = newChildren.size
            var returnFilter = null as Filter?
            while (--i >= 0) {
                val child = newChildren[i]
                // 递归子节点并记录当前节点返回结果
                val result = walk(child)
                if (result != null && returnFilter == null)
                    returnFilter = result
            }
            // 递归调用使用完毕，可归还
            _listPool.release(newChildren)
            // For NullResult the list is empty, so null is returned.
            return returnFilter
        }
        return current
    }

    protected
    /**
     * walk calls getStep for every index from 0 to stepCount - 1.
     */
    abstract val stepCount: Int

    protected
    abstract
    /**
     * The steps defined here detach any node they return from its old parent before returning it,
     * since walk then adds it to current's parent.
     */
    fun getStep(stepIndex: Int): (Filter) -> ReplaceResult

    private
    /**
     * Removes child from container, then appends newChild followed by newChildren both to the
     * container and to a pooled list that the caller walks and releases; for the root, with no
     * container, only the list is filled.
     */
    fun replaceChildren(result: ReplaceResult, container: ContainerFilter?, child: Filter): FilterList {
        val newChildren = _listPool.list
        val newChild = result.newChild
        container?.remove(child)
        if (newChild != null) {
            container?.add(newChild)
            newChildren.add(newChild)
        }
        val children = result.newChildren
        if (children != null) {
            for (c in children) {
                container?.add(c)
                newChildren.add(c)
            }
        }
        return newChildren
    }

    private
    /**
     * Copies the children into a pooled list so steps can add or remove children of current
     * without disturbing the caller's loop; the caller must release the list.
     */
    fun getChildrenArray(current: ContainerFilter): FilterList {
        val children = _listPool.list
        val iterator = current.children
        while (iterator.hasNext()) {
            val child = iterator.next()
            children.add(child)
        }
        return children
    }

    protected
    /**
     * A container with no children is removed; one with exactly one child is replaced by that
     * child, which is detached first so it can be re-added to the grandparent.
     */
    fun removeEmptyContainerStep(current: Filter): ReplaceResult {
        if (current is ContainerFilter) {
            if (!current.hasChildren)
                return NullResult
            else if (current.size == 1) {
                val children = getChildrenArray(current)
                val first = children[0]
                _listPool.release(children)
                current.remove(first)
                return ReplaceResult(first)
            }
        }
        return NotChanged
    }

    protected
    /**
     * Only the later of two same-dimension siblings is merged: reaching current first in the
     * parent's children means no earlier match, otherwise the earlier sibling absorbs current and
     * current is removed. Under And the sets intersect, e.g. {a,b} and {b,c} leave {b}; under Or
     * they unite to {a,b,c}; any other parent throws.
     */
    fun mergeSameDimensionStep(current: Filter): ReplaceResult {
        val parent = current.parent
        if (current !is DimensionFilter || parent == null)
            return NotChanged

        val iterator = parent.children
        while (iterator.hasNext()) {
            val child = iterator.next()
            if (child === current)
                return NotChanged
            if (child is DimensionFilter && child.dimension == current.dimension) {
                when (parent) {
                    is AndFilter -> child.members.retainAll(current.members)
                    is OrFilter -> child.members.addAll(current.members)
                    else -> throw NotSupportedException()
                }
                return NullResult
            }
        }
        return NotChanged
    }

    protected
    /**
     * An And holding a dimension filter with no members selects nothing, so the whole And is
     * replaced by that detached filter; the remove happens just before return, so the iterator is
     * not advanced after it.
     */
    fun nullAndDimensionStep(current: Filter): ReplaceResult {
        if (current is AndFilter) {
            val children = current.children
            while (children.hasNext()) {
                val elem = children.next()
                if (elem is DimensionFilter && elem.members.isEmpty()) {
                    current.remove(elem)
                    return ReplaceResult(elem)
                }
            }
        }
        return NotChanged
    }

    protected
    /**
     * An empty dimension filter adds nothing to an Or, so it is dropped unless it is the Or's only
     * child.
     */
    fun nullOrDimensionStep(current: Filter): ReplaceResult {
        val parent = current.parent as? OrFilter
        if (current is DimensionFilter && parent != null && current.members.isEmpty()) {
            return if (current.parent == null || parent.size == 1)
                NotChanged
            else
                NullResult
        }
        return NotChanged
    }

    protected
    fun dealAllStep(current: Filter): ReplaceResult {
        // Removes a filter that selects every member, unless its parent is an Or.
        if (current is DimensionFilter && current.parent !is OrFilter && current.members.size == current.dimension.members.count)
            // The test compares counts only; a filter with no parent also passes the parent check,
            // so a lone root filter selecting every member is removed and optimize returns null.
            return NullResult
        return NotChanged
    }

    protected
    /**
     * Flattens an And nested in an And, or an Or nested in an Or: the children are detached and
     * returned as newChildren with no newChild, so replaceChildren appends them to the
     * grandparent, e.g. And{x, And{y, z}} becomes And{x, y, z}.
     */
    fun scissorsTreeStep(current: Filter): ReplaceResult {
        if (current is ContainerFilter &&
                (current is AndFilter && current.parent is AndFilter || current is OrFilter && current.parent is OrFilter)
        ) {
            val newChildren = _listPool.list
            val children = current.children
            while (children.hasNext()) {
                val child = children.next()
                newChildren.add(child)
            }
            // Removal runs over the snapshot rather than the live iterator.
            for (child in newChildren)
                current.remove(child)
            // Copied to an array before release, because release clears the pooled list.
            val array = newChildren.toTypedArray()
            _listPool.release(newChildren)
            return ReplaceResult(null, array)
        }
        return NotChanged
    }

    protected
    /**
     * Inside an And, each dimension filter in a child Or is intersected with the And's sibling
     * filter on the same dimension name, since the And already restricts that dimension. An Or
     * whose children all end up equal to their siblings adds nothing and is removed. Example:
     * And{D1:{a,b}, Or{D1:{a,c}, D2:{x}}} trims D1 to {a}, and the Or is kept because D2 has no
     * sibling.
     */
    fun andOrStep(current: Filter): ReplaceResult {
        if (current is ContainerFilter && current is AndFilter) {
            var isChange = false
            val dimMap = HashMap<String, DimensionFilter>()
            val orFilterList = _listPool.list
            val children = current.children
            while (children.hasNext()) {
                val child = children.next()
                if (child is DimensionFilter) {
                    val name = child.dimension.name
                    // With two dimension filters on one name, the last one seen is used.
                    dimMap[name] = child
                }
                if (child is ContainerFilter && child is OrFilter) {
                    orFilterList.add(child)
                }
            }
            for (orFilter in orFilterList) {
                var cutOrFilter = true
                val grandsons = orFilter.children
                while (grandsons.hasNext()) {
                    val grandson = grandsons.next()
                    if (grandson is DimensionFilter) {
                        val beforeSize = grandson.members.size
                        val siblingFilter = dimMap[grandson.dimension.name]
                        if (siblingFilter != null) {
                            grandson.members.retainAll(siblingFilter.members)
                            if (grandson.members.size != beforeSize) {
                                isChange = true
                            }
                            // After retainAll the grandson is a subset of the sibling, so equal
                            // sizes mean equal sets.
                            if (grandson.members.size != siblingFilter.members.size)
                                cutOrFilter = false
                        } else {
                            cutOrFilter = false
                        }
                    } else {
                        cutOrFilter = false
                    }
                }
                if (cutOrFilter) {
                    // Ors are removed from the snapshot list, after the scan of current's
                    // children.
                    current.remove(orFilter)
                }
            }
            _listPool.release(orFilterList)

            // Only member trimming sets isChange, so removing an Or alone still returns
            // NotChanged. On a change the children move to a fresh AndFilter returned as the
            // replacement, so walk re-walks the subtree with the trimmed sets.
            if (isChange) {
                val result = AndFilter()
                val moved = _listPool.list
                val allChildren = current.children
                while (allChildren.hasNext()) {
                    val filter = allChildren.next()
                    moved.add(filter)
                }
                for (filter in moved)
                    current.remove(filter)
                for (filter in moved)
                    result.add(filter)
                _listPool.release(moved)
                return ReplaceResult(result, null)
            }
        }
        return NotChanged
    }


    private
    /**
     * Returns the branch that absorbs the other as first with null second, or two nulls. For two
     * dimension filters the larger set wins if it contains the smaller (ties favour filterA), e.g.
     * {a,b,c} absorbs {a}. Against an And, filterA wins if it contains the members of the And's
     * first child on the same dimension name.
     */
    fun compareFilter(filterA: DimensionFilter, filterB: Filter): Pair<Filter?, Filter?> {
        if (filterB is DimensionFilter) {
            return if (filterA.members.size >= filterB.members.size) {
                if (filterA.members.containsAll(filterB.members))
                    Pair(filterA, null)
                else
                    Pair(null, null)
            } else {
                if (filterB.members.containsAll(filterA.members))
                    Pair(filterB, null)
                else
                    Pair(null, null)
            }
        } else if (filterB is AndFilter) {
            val children = filterB.children
            while (children.hasNext()) {
                val child = children.next()
                if (child is DimensionFilter && filterA.dimension.name == child.dimension.name) {
                    return if (filterA.members.containsAll(child.members))
                        Pair(filterA, null)
                    else
                        Pair(null, null)
                }
            }
            return Pair(null, null)
        } else {
            return Pair(null, null)
        }
    }

    private
    /**
     * Any dimension filter is passed first into the dimension overload, and two Ands go to the
     * container overload; anything that is neither a dimension filter nor an And throws
     * IllegalArgumentException.
     */
    fun compareFilter(filterA: Filter, filterB: Filter): Pair<Filter?, Filter?> {
        if ((filterA !is DimensionFilter && filterA !is AndFilter) || (filterB !is DimensionFilter && filterB !is AndFilter)) {
            throw IllegalArgumentException("$filterA" + "和" + filterB + "必须是DimensionFilter或者AndFilter")
        }
        return when {
            filterA is DimensionFilter -> compareFilter(filterA, filterB)
            filterB is DimensionFilter -> compareFilter(filterB, filterA)
            filterA is AndFilter && filterB is AndFilter -> compareFilter(filterA, filterB)
            else                                         -> Pair(null, null)
        }
    }

    private
    /**
     * Factors common conditions out of two Ands. Every child of filterB must be a dimension
     * filter, and those whose member set equals filterA's child on the same Dimension move into a
     * new And (sameNode), while what is left of both sides goes into an Or (diffNode). With a
     * non-dimension child or no match, two nulls are returned and neither input changes. Example:
     * And{D1:{a}, D2:{x}} and And{D1:{a}, D2:{y}} give And{D1:{a}} and Or{D2:{x,y}}.
     */
    fun compareFilter(filterA: ContainerFilter, filterB: ContainerFilter): Pair<Filter?, Filter?> {
        val dimMap = HashMap<Dimension, DimensionFilter>()
        val children = filterA.children
        while (children.hasNext()) {
            val child = children.next()
            if (child is DimensionFilter) {
                val dimension = child.dimension
                dimMap[dimension] = child
            }
        }
        val removeChild = _listPool.list
        val sameDimName = HashSet<Dimension>()
        val childrenB = filterB.children
        while (childrenB.hasNext()) {
            val child = childrenB.next()
            if (child !is DimensionFilter) {
                _listPool.release(removeChild)
                return Pair(null, null)
            }
            val temp = dimMap[child.dimension]
            // The two containsAll checks together mean the member sets are equal.
            if (temp != null && temp.members.containsAll(child.members) && child.members.containsAll(temp.members)) {
                removeChild.add(child)
                sameDimName.add(child.dimension)
            } else {
                dimMap.remove(child.dimension)
            }
        }
        // filterB's matching children are removed after its iterator is done.
        for (elem in removeChild) {
            filterB.remove(elem)
        }
        _listPool.release(removeChild)
        if (!sameDimName.isEmpty()) {
            val sameList = _listPool.list
            val childrenA = filterA.children
            while (childrenA.hasNext()) {
                val elem = childrenA.next()
                if (elem is DimensionFilter && sameDimName.contains(elem.dimension)) {
                    sameList.add(elem)
                }
            }
            val sameNode = AndFilter()
            for (elem in sameList) {
                (elem.parent as ContainerFilter).remove(elem)
                sameNode.add(elem)
            }
            _listPool.release(sameList)
            var diffNode = OrFilter()
            // Both inputs are detached from their parents, since their remnants become children of
            // diffNode.
            if (filterA.parent != null)
                (filterA.parent as ContainerFilter).remove(filterA)
            if (filterB.parent != null)
                (filterB.parent as ContainerFilter).remove(filterB)
            // A side reduced to one child contributes that child directly, and a lone Or child
            // becomes diffNode itself instead of being nested.
            if (filterA.size == 1) {
                val child = filterA.children.next()
                filterA.remove(child)
                if (child !is OrFilter) {
                    diffNode.add(child)
                } else {
                    diffNode = child
                }
            } else {
                diffNode.add(filterA)
            }
            if (filterB.size == 1) {
                val child = filterB.children.next()
                filterB.remove(child)
                // A lone dimension filter from filterB is unioned into diffNode's filter on the
                // same dimension and then cleared; it is added separately only if it still has
                // members.
                if (child is DimensionFilter) {
                    val childrenD = diffNode.children
                    while (childrenD.hasNext()) {
                        val elem = childrenD.next()
                        if (elem is DimensionFilter && child.dimension == elem.dimension) {
                            elem.members.addAll(child.members)
                            child.members.clear()
                            break
                        }
                    }
                    if (!child.members.isEmpty())
                        diffNode.add(child)
                } else {
                    diffNode.add(child)
                }
            } else {
                diffNode.add(filterB)
            }
            return Pair(sameNode, diffNode)
        } else {
            return Pair(null, null)
        }
    }

    private
    /**
     * Consumes the iterator up to and including the first match and returns null when nothing
     * matches.
     */
    inline fun <T> Iterator<T>.firstOrNull(existFun: (T) -> Boolean): T? {
        while (this.hasNext()) {
            val item = this.next()
            if (existFun(item))
                return item
        }
        return null
    }

    protected
    /**
     * Folds the children of an Or left to right with compareFilter: the first child against the
     * second, the result against the third, and so on. It needs at least two children, each an And
     * or a dimension filter, with at least one And and only dimension filters inside each And. A
     * pair that cannot be combined ends the step with NotChanged. The folded node replaces the Or,
     * e.g. Or{D1:{a,b}, And{D1:{a}, D2:{x}}} becomes D1:{a,b}.
     */
    fun orDistributionStep(current: Filter): ReplaceResult {
        if (current is OrFilter && current.size >= 2) {
            var noAndFlg = true
            // Children are copied first because compareFilter detaches nodes from current.
            val children = LinkedList<Filter>()
            val childrenIt = current.children
            while (childrenIt.hasNext()) {
                val child = childrenIt.next()
                if (child is AndFilter || child is DimensionFilter) {
                    if (child is AndFilter) {
                        noAndFlg = false
                        val sons = child.children
                        while (sons.hasNext()) {
                            val son = sons.next()
                            if (son !is DimensionFilter) {
                                return NotChanged
                            }
                        }
                    }
                    children.add(child)
                } else {
                    return NotChanged
                }
            }
            if (noAndFlg) {
                return NotChanged
            }
            var leftNode: Filter? = children.pop()
            var otherNode: Filter = OrFilter()

            for (child in children) {
                if (leftNode == null) {
                    return NotChanged
                }
                val pair = compareFilter(leftNode, child)
                val compareResult = pair.first
                val addElem = pair.second
                leftNode =
                        if (compareResult == null) {
                            // A leftNode left without a parent by an earlier merge is put back
                            // into the Or before giving up, so its conditions stay in the tree.
                            if (leftNode.parent == null)
                                current.add(leftNode)
                            return NotChanged
                        } else if (addElem == null) {
                            compareResult
                        } else {
                            // A merged pair gives sameNode plus the Or of differences, which is
                            // folded into sameNode, moving its single child in directly, so
                            // leftNode becomes e.g. And{D1:{a}, D2:{x,y}}.
                            otherNode = addElem
                            val temp = compareResult as ContainerFilter
                            if ((addElem as ContainerFilter).size == 1) {
                                val elem = addElem.children.next()
                                addElem.remove(elem)
                                temp.add(elem)
                            } else
                                temp.add(addElem)
                            temp
                        }
            }
            if (leftNode == null) {
                return NotChanged
            }
            // otherNode is empty when no pair was merged or when its single child moved into
            // leftNode. Then dimension filters in leftNode that select every member are dropped,
            // e.g. if D2 has only members x and y, the And above shrinks to And{D1:{a}}; an
            // emptied leftNode removes the Or.
            if ((otherNode as ContainerFilter).size == 0 && leftNode is ContainerFilter) {
                val removeChild = _listPool.list
                val leftChildren = leftNode.children
                while (leftChildren.hasNext()) {
                    val child = leftChildren.next()
                    if (child is DimensionFilter && child.members.size == child.dimension.members.count) {
                        removeChild.add(child)
                    }
                }
                for (elem in removeChild) {
                    leftNode.remove(elem)
                }
                _listPool.release(removeChild)
                if (leftNode.size == 0) {
                    return NullResult
                }
            }
            // leftNode is detached only if it is still a child of the Or; nodes built by
            // compareFilter have no parent.
            if (leftNode.parent === current)
                current.remove(leftNode)
            return ReplaceResult(leftNode, null)
        }
        return NotChanged
    }

    protected
    /**
     * Only the first such child is taken, and it replaces the whole container after being
     * detached.
     */
    fun removeFullEmptyFilterStep(current: Filter): ReplaceResult {
        if (current is OrFilter) { // or节点下有FullFilter节点时，移除该FullFilter
            val children = current.children
            val fullNode = children.firstOrNull { it is FullFilter }
            // The is-check also rules out the null returned by firstOrNull.
            if (fullNode is FullFilter) {
                current.remove(fullNode)
                return ReplaceResult(fullNode)
            }
        }
        if (current is AndFilter) { // and节点下有EmptyFilter节点时，移除该EmptyFilter
            val children = current.children
            val emptyNode = children.firstOrNull { it is EmptyFilter }
            if (emptyNode is EmptyFilter) {
                current.remove(emptyNode)
                return ReplaceResult(emptyNode)
            }
        }
        return NotChanged
    }

    protected
    /**
     * Drops a FullFilter from an And, or an EmptyFilter from an Or, where it has no effect, unless
     * it is the container's only child.
     */
    fun removeFullEmptyFilter2Step(current: Filter): ReplaceResult {
        val parent = current.parent
        if (current is FullFilter && parent is AndFilter) {
            return if (parent.size == 1) NotChanged else NullResult
        }
        if (current is EmptyFilter && parent is OrFilter) {
            return if (parent.size == 1) NotChanged else NullResult
        }
        return NotChanged
    }

    /**
     * 表示一次替换操作的结果。
     */
    internal
    /**
     * newChild takes the node's place in its parent, followed by newChildren; with both null the
     * node is simply removed.
     */
    class ReplaceResult(val newChild: Filter?, val newChildren: Array<Filter>? = null)

    private
    companion object {
        /**
         * NotChanged and NullResult hold the same values and are told apart only by reference in
         * walk.
         */
        val NotChanged = ReplaceResult(null)
        val NullResult = ReplaceResult(null)
        val staticListPool = AtomicReference(ListPool(9)) // 各实例之间复用的静态缓存池
    }

    /**
     * 存放过滤器链表的对象池。
     */
    private
    /**
     * Stack-like pool: list hands out pooled lists while any remain and fresh ones after that, and
     * release puts a cleared list back in the top slot. walk holds a list at each recursion level,
     * so trees deeper than the capacity allocate extra lists.
     */
    class ListPool(initialCapacity: Int) {

        private
        val arrays = Array(initialCapacity) { FilterList() }

        private
        var _count = 0

        val list: FilterList
            get() = if (_count == arrays.size) FilterList() else arrays[_count++]

        /**
         * Any released list, pooled or fresh, goes into the freed slot; when nothing is handed
         * out, release does nothing and the list is not cleared.
         */
        fun release(list: FilterList) {
            if (_count > 0) {
                list.clear()
                _count--
                arrays[_count] = list
            }
        }

        val capacity: Int
            get() = arrays.size
    }

    /**
     * 基于数组的过滤器列表。
     */
    private
    /**
     * The first add allocates 2 slots and each later overflow doubles the size, e.g. 2, 4, 8.
     */
    class FilterList : Iterable<Filter> {

        private
        var _array = arrayOfNulls<Filter>(0)

        private
        var _count = 0

        fun add(item: Filter) {
            val index = _count
            if (index == _array.size) {
                val filters = if (index == 0) arrayOfNulls<Filter>(2) else _array.copyOf(index * 2)
                _array = filters
            }
            _array[index] = item
            _count = index + 1
        }

        operator fun get(index: Int): Filter {
            // An index out of range throws IllegalArgumentException from require.
            require(0 <= index && _count > index)
            return _array[index]!!
        }

        fun clear() {
            // Only the count is reset, and old slots keep their references until later adds
            // overwrite them.
            _count = 0
        }

        val size: Int
            get() = _count

        override fun iterator(): Iterator<Filter> {
            return Itr()
        }

        private inner
        class Itr : Iterator<Filter> {

            internal
            var cursor = 0

            override fun hasNext(): Boolean {
                // _count is read live, so items added during iteration are also visited.
                return cursor != _count
            }

            override fun next(): Filter {
                val i = cursor
                if (i >= _count)
                    throw NoSuchElementException()
                val array = _array
                cursor = i + 1
                return array[i]!!
            }
        }

        fun toTypedArray(): Array<Filter> {
            // Copies only the first _count slots.
            return Array<Filter>(_count) { i -> _array[i]!! }
        }

    }
}
