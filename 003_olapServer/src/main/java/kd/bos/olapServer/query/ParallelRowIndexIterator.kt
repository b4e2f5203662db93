/*
 * Lets several iterators, each holding its own TaskResourceContainer, draw ranges from one shared
 * IntSpliterator. For each range, the candidate positions come from the root task node's index
 * scanner and are passed through ValidValueIterator with the node's bitmap. current is read from
 * whichever range iterator was taken last.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.storages.pools.TaskResourceContainer

/**
 * 并行的行号迭代器
 */
internal class ParallelRowIndexIterator(private val res: TaskResourceContainer, private val sharedRangeSpliterator: IntSpliterator,
                               private val rootNode: QueryExecutionPlan.ITaskNode) : IRowIndexIterator {

    private var _indexScanner: IIndexScanner? = null
    private var _bitmap: IImmutableBitmap? = null
    private var _currentItr: IRowIndexIterator = IRowIndexIterator.Empty

    override val current: Int
        get() = _currentItr.current


    /**
     * When the current range runs out, this keeps drawing ranges, so ranges with no surviving rows
     * are skipped. It returns false only after the spliterator hands back a zero-length range.
     */
    override fun next(): Boolean {
        if (_currentItr.next()) return true
        var currentItr = getNextRange()
        while (currentItr != IRowIndexIterator.Empty) {
            if (currentItr.next()) return true
            currentItr = getNextRange()
        }
        return false
    }

    private fun getNextRange(): IRowIndexIterator {
        val currentRange = sharedRangeSpliterator.nextRange()
        var iterator: IRowIndexIterator
        if (currentRange.count == 0) {
            iterator = IRowIndexIterator.Empty
        } else {
            var indexScanner = _indexScanner
            var bitmap = _bitmap
            // The scanner and bitmap are built from rootNode on the first non-empty range and
            // reused for every later range of this iterator.
            if (indexScanner == null || bitmap == null) {
                indexScanner = rootNode.createIndexScanner(res)
                _indexScanner = indexScanner
                bitmap = rootNode.createBitmap(res)
                _bitmap = bitmap
            }
            val rangeIndexes = IndexIterator(indexScanner, currentRange.index, currentRange.count)
            iterator = RowIndexIterator(ValidValueIterator(bitmap, rangeIndexes))
        }
        _currentItr = iterator
        return iterator
    }
}
