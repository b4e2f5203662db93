/*
 * Enumerates the partition workspaces a filter can touch, each with a filter narrowed to that
 * partition. The filter becomes a bitmap tree over the cube's partition dimensions. next() walks
 * the root bitmap's marked indexes and turns each index into a key and then a partition position.
 * It skips positions already returned and partitions whose rebuilt filter is empty. Read
 * curWorkspace and curFilter only after next() returns true, because _currentBitmapIndex is the
 * cursor that createFilter reads.
 */
package kd.bos.olapServer.query.match

import java.util.BitSet

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.EmptyFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.FullFilter
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.storages.PartitionCubeWorkspace

class MatchCubeWorkspaceIterator constructor(filter: Filter?, private val cube: Cube, private val subCubeWorkspaces: Array<PartitionCubeWorkspace>) {

    private var _cubeWorkspace: PartitionCubeWorkspace? = null

    private val key: SimpleRowKey = SimpleRowKey(this.cube)

    /**
     * Throws until next() has returned true at least once.
     */
    val curWorkspace: PartitionCubeWorkspace
        get() = _cubeWorkspace ?: throw NullPointerException()

    private val masterTree: FilterBitmapNode
    private val factory: MatchBitmapFactory
    val curFilter: Filter?
        get() = _currentFilter
    private var _currentFilter: Filter? = null
    private var _currentBitmapIndex: Int = 0
    private val returnFlg: BitSet

    init {
        val dimensions = this.cube.partition.partitionDimensions
        factory = MatchBitmapFactory(dimensions)
        masterTree = factory.createMatchBitmap(filter)
        // Starts at -1 so that the first search begins at index 0.
        _currentBitmapIndex = -1
        // Records the partition positions that have already been handled, so that duplicates are
        // skipped.
        returnFlg = BitSet(subCubeWorkspaces.size)
    }

    private fun createFilter(position: Int): Filter? {
        val filter = createFilter(masterTree, position)
        return MatchModelOptimizer(filter).optimize()
    }

    /**
     * Rebuilds the filter tree for the bitmap index currently held in _currentBitmapIndex.
     * Dimension leaves are copied unchanged. Partition leaves become FullFilter when their bitmap
     * marks the index and EmptyFilter otherwise.
     */
    private fun createFilter(node: FilterBitmapNode, position: Int): Filter {
        when (node) {
            is DimensionFilterBitmapNode -> {
                val dimFilter = DimensionFilter(node.filter.dimension)
                dimFilter.members.addAll(node.filter.members)
                return dimFilter
            }
            is PartitionFilterBitmapNode -> return if (node.bitmap.isMark(this._currentBitmapIndex)) {
                FullFilter()
            } else {
                EmptyFilter()
            }
            else -> if (node.bitmap.isMark(this._currentBitmapIndex)) {
                val container = when (node) {
                    is AndFilterBitmapNode -> AndFilter()
                    is OrFilterBitmapNode -> OrFilter()
                    else -> throw NotSupportedException()
                }
                for (childNode in node.children) {
                    val filter = createFilter(childNode, position)
                    container.add(filter)
                }
                return container
            }
        }
        return EmptyFilter()
    }

    operator fun next(): Boolean {
        val matchResult = this.masterTree.bitmap
        this._currentBitmapIndex = matchResult.nextSetBit(_currentBitmapIndex + 1)
        // The loop ends once the index leaves the range 0 until factory.size.
        while (_currentBitmapIndex in 0 until this.factory.size) {

            // Fills the shared key with this index's member combination so that the cube can
            // resolve the partition.
            factory.setKey(_currentBitmapIndex, key.array)
            val position = cube.partition.getPartitionPosition(key)
            // each partition workspace is returned at most once
            if (!returnFlg.get(position)) {
                // Marked before the empty check, so a partition found empty is not tried again.
                returnFlg.set(position)
                val newFilter = createFilter(_currentBitmapIndex)
                if (newFilter !is EmptyFilter) {

                    // A null filter tells callers that the whole partition matches.
                    this._currentFilter = if (newFilter is FullFilter) null else newFilter

                    this._cubeWorkspace = subCubeWorkspaces[position]

                    return true
                }
            }

            this._currentBitmapIndex = matchResult.nextSetBit(_currentBitmapIndex + 1)
        }

        return false
    }
}
