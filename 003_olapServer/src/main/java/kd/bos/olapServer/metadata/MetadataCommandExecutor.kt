/*
 * Runs one metadata command against a cube. Cube creation skips locking and transactions and goes
 * straight to its own command. Every other command runs under the cube's metadata write lock,
 * inside a new transaction, with replication suspended for that cube, and the metadata type picks
 * which command class executes. On success, when this node is master, the command is written to
 * the redo log for slaves; then the transaction commits and its version is recorded in the command
 * context. Any exception rolls back and rethrows.
 */
package kd.bos.olapServer.metadata

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

internal class MetadataCommandExecutor private constructor(private val metaCmdInfo:MetadataCommandInfo,
                                     private val olapWorkspace: OlapWorkspace,
                                     private val _cubeWorkspace:CubeWorkspace?,
                                     private val cubeName:String,
                                     private val commandContext: CommandContext = CommandContext()){

    /**
     * Takes the cube name from the workspace's metadata, falling back to an empty string when no
     * workspace is given.
     */
    constructor(metaCmdInfo:MetadataCommandInfo,
                      olapWorkspace: OlapWorkspace,
                      cubeWorkspace:CubeWorkspace?) : this(
        metaCmdInfo,
        olapWorkspace,
        cubeWorkspace,
        cubeWorkspace?.metadata?.name ?: ""
    )
    /**
     * Used when only the cube name is known; run then resolves the workspace by that name.
     */
    constructor(metaCmdInfo:MetadataCommandInfo,
                olapWorkspace: OlapWorkspace,
                cubeName:String,
                commandContext: CommandContext = CommandContext()
    ) : this(
        metaCmdInfo,
        olapWorkspace,
        null,
        cubeName,
        commandContext
    )

    fun run(): CellSet? {

        if(metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.create) {
            val createMetaCmder = CubeCreateMetadataCommand(metaCmdInfo, olapWorkspace, commandContext)
            return createMetaCmder.execute()
        }

        val cubeWks = _cubeWorkspace ?: olapWorkspace.getCubeWorkspace(cubeName)

        return cubeWks.metadataLock.enterWrite {

            // A closed cube workspace fails the command before any transaction is opened.
            if(cubeWks.isClosed){
                throw ClosedChannelException()
            }

            val olapTrans = cubeWks.transactionManager.beginTransaction()
            try {
                // This is paired with enableCube in finally, so the cube is re-enabled whether the
                // command succeeds or fails.
                ReplicationManager.disableCube(cubeWks.cubeId)

                val result = when(metaCmdInfo.metadataType) {
                    MetadataTypes.Cube-> CubeMetadataCommand(metaCmdInfo, olapWorkspace, cubeWks, commandContext).execute()
                    MetadataTypes.Dimension-> DimensionMetadataCommand(metaCmdInfo, olapWorkspace, cubeWks).execute()
                    MetadataTypes.Member-> MemberMetadataCommand(metaCmdInfo, olapWorkspace, cubeWks).execute()
                    MetadataTypes.Measure-> MeasureMetadataCommand(metaCmdInfo, olapWorkspace, cubeWks).execute()
                    MetadataTypes.Partition-> PartitionMetadataCommand(metaCmdInfo, olapWorkspace, cubeWks).execute()
                    MetadataTypes.AggFactor-> AggFactorMetadataCommand(metaCmdInfo, olapWorkspace, cubeWks).execute()
                    MetadataTypes.AggShieldRule-> AggShieldRuleMetadataCommand(metaCmdInfo, olapWorkspace, cubeWks).execute()
                    else -> throw NotSupportedException()
                }

                // Redo is written and flushed to slaves before commit, so a failure here rolls the
                // transaction back.
                if (ReplicationManager.enableMaster){
                    val localRedo = LocalRedo(ReplicationManager.master)
                    localRedo.addDDLRecord(olapTrans.version.id, cubeWks.cubeId, metaCmdInfo.toString())
                    localRedo.flushSyncSlaves()
                }

                olapTrans.commit()
                // The context records the committed transaction's version.
                commandContext.updateTransactionVersion(olapTrans.version.id)
                result
            } catch (ex: java.lang.Exception){
                olapTrans.rollback()
                throw ex
            }finally {
                ReplicationManager.enableCube(cubeWks.cubeId)
            }
        }
    }
}
