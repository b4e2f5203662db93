/*
 * Writes every insert and update made to a cube dictionary to the local redo log, tagged with the
 * transaction, cube and partition given at construction. Force merges the log.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.replication.LocalRedo

class RedoCubeDataObserver(
        private var localRedo: LocalRedo,
        private val cubeId:Int,
        private val partitionId:Int,
        private val tid:Long):IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {

    override fun onAdded(addIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        localRedo.addInsertRecord(this.tid,this.cubeId,this.partitionId,key,value)
    }

    /**
     * Unlike inserts, updates are logged by row index, not by key.
     */
    override fun onUpdated(updateIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        localRedo.addUpdateRecord(this.tid,this.cubeId,this.partitionId,updateIndex,value)
    }

    override fun onForce() {
        localRedo.forceMerge()
    }
}
