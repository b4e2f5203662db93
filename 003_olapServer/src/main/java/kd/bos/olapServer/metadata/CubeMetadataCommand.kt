/*
 * Applies an alter, drop or repair command to one cube's workspace. execute checks that the
 * command targets a cube, validates the name and dispatches on the action. Alter and drop save the
 * metadata and then report the change through olapWorkspace.updateMetadata, while repair hands the
 * work to a rebuilder chosen by the ClearAll property. Every call that does not throw returns
 * null.
 */
package kd.bos.olapServer.metadata

import java.io.File
import java.nio.file.Paths
import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class CubeMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace,
    private val commandContext: CommandContext
) {
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        StringValidator.validate(metadataCmdInfo.name)
        val cubeName = metadataCmdInfo.name
        // Any other action raises an error that carries the action value.
        when (metadataCmdInfo.action) {
            CommandTypes.alter -> alterCube(cubeName)
            CommandTypes.drop -> dropCube(cubeName)
            CommandTypes.repair -> repairCube(cubeName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        return null
    }

    private fun alterCube(cubeName: String) {
        // Incoming properties overwrite keys with the same name and leave other keys unchanged,
        // and use closes the context even if save throws.
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val properties = ctx.cubeBuilder.properties
            for ((key, value) in metadataCmdInfo.properties) {
                properties[key] = value
            }
            ctx.save()
        }
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
    }

    private fun dropCube(cubeName: String) {
        val realCubeName: String = cubeWorkspace.metadata.name
        // The name is matched ignoring case, so "Sales" can drop cube "SALES". The steps after
        // this use the stored spelling.
        require(cubeName.equals(realCubeName, ignoreCase = true))
        if (metadataCmdInfo.preventDropCubeWhenRowExists && cubeWorkspace.rowCount > 0) {
            throw Res.getRuntimeException(Res.CubeMetadataCommandException_1, realCubeName)
        }
        olapWorkspace.lockManager.enterWrite {
                val builder: OlapMetadataBuilder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
                val cubes: MutableList<CubeEntry> = builder.cubes
                // The lookup here compares names exactly, unlike the ignore-case check above.
                val index = cubes.indexOfFirst{it.name == realCubeName}
                cubes.removeAt(index)
                builder.save()
                olapWorkspace.updateMetadata(metadataCmdInfo.action, realCubeName)
        }
        // The cube's directory under rootPath is deleted only after the enterWrite block has saved
        // the shortened cube list.
        FileTools.deleteDir(File(Paths.get(olapWorkspace.rootPath, realCubeName).toString()))
    }

    private fun repairCube(cubeName: String) {
        // A cube with no rows skips the name check and the rebuild.
        if (cubeWorkspace.rowCount == 0L) return
        val realCubeName: String = cubeWorkspace.metadata.name
        require(cubeName.equals(realCubeName, ignoreCase = true))
        // Only the exact string "true" clears all data. A missing key or a value such as "TRUE"
        // uses the dynamic-data rebuilder, which is also given the whole property map.
        val clearAll = metadataCmdInfo.properties["ClearAll"] as String?
        if (clearAll == "true") {
            DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace).use { reBuilder ->
                reBuilder.rebuild()
            }
        } else {
            DeleteDynamicDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo.properties).use { reBuilder -> reBuilder.rebuild() }
        }
    }
}
