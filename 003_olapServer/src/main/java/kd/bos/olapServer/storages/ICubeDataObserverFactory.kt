/*
 * Supplies, for a cube id, partition id and tid, a nullable observer of a key-to-measure-values
 * dictionary, plus an onForce callback.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

interface ICubeDataObserverFactory {
    fun create(cubeId: Int, partitionId: Int, tid: Long): IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?

    fun onForce()
}
