/*
 * Combines partial dictionaries from concurrent submitters into one, using the given strategy to
 * resolve duplicate keys. Each submit drains whatever is queued, merges it into the new result and
 * queues the merged dictionary again. getResult ends submissions by setting the state, then merges
 * what remains. After that, both methods fail their require check.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.common.CancellableToken

class MergeTask<K, E>(private val strategy: IAddOrUpdateStrategy<E>) {
    private val _items = ConcurrentLinkedQueue<IMutableDictionary<K, E>>()
    private var _state = 0

    fun submit(result: IMutableDictionary<K, E>?) {
        require(_state == 0)
        // Null or empty results are ignored, so they never enter the queue.
        if (result == null || result.count == 0) {
            return
        }

        var a: IMutableDictionary<K, E> = result
        var b = _items.poll()
        // Another submitter may poll at the same time, so several partial dictionaries can stay
        // queued; getResult merges them.
        while (b != null) {
            a = merge(a, b)
            b = _items.poll()
        }
        _items.add(a)
    }

    private fun merge(a: IMutableDictionary<K, E>, b: IMutableDictionary<K, E>): IMutableDictionary<K, E> {
        val big: IMutableDictionary<K, E>
        val small: IMutableDictionary<K, E>
        // The smaller dictionary is iterated into the larger one. For example, with 10 and 3
        // entries there are 3 addOrUpdate calls. On a tie, b receives the entries.
        if (a.count > b.count) {
            big = a
            small = b
        } else {
            big = b
            small = a
        }

        val continueToken = CancellableToken.continueToken
        for (entry in small) {
            val key = entry.key
            // After cancellation, the remaining entries are skipped, so big is returned only
            // partly merged.
            if (continueToken.canContinue()) {
                big.addOrUpdate(key, entry.value, strategy)
            }
        }
        return big
    }



    fun getResult(): IMutableDictionary<K, E>? {
        require(_state == 0)

        _state = 1

        // Null means no non-empty result was submitted.
        var result = _items.poll()
        if (result == null) {
            return null
        }

        var b = _items.poll()
        while (b != null) {
            result = merge(result, b)
            b = _items.poll()
        }

        return result
    }
}
