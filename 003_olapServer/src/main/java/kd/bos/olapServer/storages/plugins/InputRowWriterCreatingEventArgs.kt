/*
 * Collects observer factories registered while an input row writer is being created. It then
 * builds one combined observer per cube, partition and tid, and forwards onForce to every
 * registered factory.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.collections.plus
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.storages.ICubeDataObserverFactory

class InputRowWriterCreatingEventArgs {
    private var factoryItems: Array<ICubeDataObserverFactory> = emptyArray()
    fun registerObserverFactory(dataObserverFactory: ICubeDataObserverFactory) {
        // Array plus builds a new array each time, so a loop already iterating the old array is
        // unaffected.
        this.factoryItems += dataObserverFactory
    }

    internal fun createCubeDataObserver(
        cubeId: Int,
        partitionId: Int,
        tid: Long
    ): IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>? {
        // Returns null when no factory is registered; otherwise each created observer is folded
        // into result by the collections plus operator.
        if (factoryItems.isEmpty()) {
            return null
        }
        val items = this.factoryItems
        var result: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>? = null
        for (value in items) {
            result += value.create(cubeId, partitionId, tid)
        }
        return result
    }

    internal fun onForce() {
        val list = factoryItems
        if (list.isNotEmpty()) {
            for (value in list) {
                value.onForce()
            }
        }
    }
}
