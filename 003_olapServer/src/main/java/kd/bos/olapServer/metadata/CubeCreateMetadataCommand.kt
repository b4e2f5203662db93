/*
 * Runs a create-cube metadata command. It checks the command type, then takes a per-cube lock and
 * the workspace write lock. It assigns the cube id and writes the command's properties into the
 * cube's own metadata database. It then registers the id and name in the root metadata and
 * refreshes the workspace. It commits a transaction and reports its version to the command
 * context. When this server is a replication master, the command is logged as a DDL redo record
 * and flushed to slaves before the commit.
 */
package kd.bos.olapServer.metadata

import java.nio.file.Paths

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.StringValidator

internal class CubeCreateMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val commandContext: CommandContext) {

    fun execute() : CellSet?{
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        require(metadataCmdInfo.action == CommandTypes.create)

        StringValidator.validate(metadataCmdInfo.name)
        val cubeName = metadataCmdInfo.name
        val expectedCubeId = metadataCmdInfo.properties["id"]
        createCube(cubeName, expectedCubeId)

        return null
    }

    private fun createCube(cubeName: String, expectedCubeId: String) {
        // The cube-name lock wraps the write lock, so everything below runs while holding both.
        olapWorkspace.lockManager.lock(cubeName).use {

            val rootPath = olapWorkspace.rootPath
            olapWorkspace.lockManager.enterWrite {
                val cubeId = olapWorkspace.assignNextId()
                // A non-empty "id" property pins the id this create must get; if the assigned id
                // differs, require aborts the command.
                if (expectedCubeId.length > 0) {
                    require(cubeId.toString() == expectedCubeId)
                }

                val path = Paths.get(rootPath, cubeName).toString()
                IMetadataDatabase.readFrom(path).use { metadataDatabase ->
                    metadataDatabase.createWriterContext().use { writerContext ->
                        val cubeBuilder = writerContext.cubeBuilder
                        cubeBuilder.name = cubeName
                        val properties = cubeBuilder.properties
                        val properties1 = metadataCmdInfo.properties
                        // Every command property, including "id" when given, is copied into the
                        // cube's stored properties.
                        for ((key, value) in properties1) {
                            properties[key] = value
                        }
                        writerContext.save()
                    }
                }

                val builder = OlapMetadataBuilder.readFrom(rootPath)

                builder.cubes.add(CubeEntry(cubeId, cubeName))
                builder.save()
                olapWorkspace.updateMetadata(metadataCmdInfo.action, cubeName)
                // The transaction is opened only after the workspace knows the new cube, because
                // it is taken from that cube's workspace.
                val tran = olapWorkspace.getCubeWorkspace(cubeName).transactionManager.beginTransaction()

                if (ReplicationManager.enableMaster) {
                    val localRedo = LocalRedo(ReplicationManager.master)
                    // The assigned id is added to the properties only while the redo record is
                    // built, so a replayed command carries the id to check at the "id" step above;
                    // it is removed right after.
                    metadataCmdInfo.properties["id"] = cubeId.toString()
                    localRedo.addDDLRecord(tran.version.id, 0, metadataCmdInfo.toString())
                    localRedo.flushSyncSlaves()
                    metadataCmdInfo.properties.remove("id")
                }
                // The commit follows the slave flush, so a replicated create is recorded before
                // this transaction commits.
                tran.commit()

                commandContext.updateTransactionVersion(tran.version.id)
            }
        }
    }
}
