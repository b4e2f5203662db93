/*
 * Carries out create, alter and drop commands for one measure of a cube. execute checks the
 * metadata type, resolves the owning cube's name and dispatches on the action, returning null in
 * every case that does not throw. Create and drop write through a metadata writer context and then
 * have the OLAP workspace refresh the cube's metadata. Alter only raises an AlterMeasureEvent on
 * the cube's metadata storage. Create and drop are both refused while the cube holds rows.
 */
package kd.bos.olapServer.metadata

import java.io.File
import java.nio.file.Paths
import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * 度量(测量)值元数据的命令
 *
 */
class MeasureMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {

    fun execute(): CellSet? {
        require(this.metadataCmdInfo.metadataType == MetadataTypes.Measure)
        // The first element of the validated owner name is taken as the cube name, and the rest is
        // not used.
        val list = StringValidator.validateOwnerUniqueName(
            this.cubeWorkspace.metadata,
            this.metadataCmdInfo.ownerUniqueName, MetadataTypes.Measure
        )
        val cubeName = list[0]
        // Any action other than create, alter or drop raises an exception that carries the action.
        when (this.metadataCmdInfo.action) {
            CommandTypes.create -> this.createMeasure(cubeName)
            CommandTypes.alter -> this.alterMeasure(cubeName)
            CommandTypes.drop -> this.dropMeasure(cubeName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, this.metadataCmdInfo.action)
        }
        return null
    }

    private fun alterMeasure(uniqueName: String) {
        val measures = this.cubeWorkspace.metadata.measures
        // Copies the current measures into an array.
        val measureObj = Array(measures.count) {
            measures[it]
        }
        // The event gets the cube name, a snapshot of the current measures and the requested data
        // type. This method writes no metadata itself and leaves the change to whatever handles
        // the event.
        val alterMeasureEvent = AlterMeasureEvent(
            this.olapWorkspace,
            this.cubeWorkspace, uniqueName, measureObj, this.metadataCmdInfo.dataType
        )
        this.cubeWorkspace.metadataStorage.invokeEvent(alterMeasureEvent)
    }

    private fun createMeasure(cubeName: String) {
        val measureName = this.metadataCmdInfo.name
        StringValidator.validate(measureName)
        // use closes the writer context even when a check below throws, so save is reached only
        // after every check passes.
        this.cubeWorkspace.metadataStorage.createWriterContext().use<IMetadataWriterContext, Unit> {
            it.cubeBuilder.run {
                // A new measure may not reuse the name of a dimension or of an existing measure in
                // the same cube.
                if (this.dimensions.contains(measureName)) {
                    throw Res.getRuntimeException(
                        Res.DimensionMetadataCommandException_1, measureName, cubeName
                    )
                }
                if (this.measures.contains(measureName)) {
                    throw Res.getRuntimeException(
                        Res.MeasureMetadataCommandException_1, measureName, cubeName
                    )
                }
                val currentCount = cubeWorkspace.rowCount
                // A measure can only be added to an empty cube, and any stored row turns the
                // request into a not-supported error.
                if (currentCount > 0L) {
                    throw Res.getNotSupportedException(
                        Res.MeasureMetadataCommandException_4, cubeName,
                        measureName
                    )
                }
                this.measures.add(measureName).run {
                    this.dataType = metadataCmdInfo.dataType
                    this.allowNull = metadataCmdInfo.allowNull
                }
                it.save()
            }
        }
        // The workspace refreshes the cube's metadata only after the writer context has been saved
        // and closed.
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
    }

    private fun dropMeasure(cubeName: String) {
        // The measure is looked up by the command's name, and its stored name is then used both
        // for removal and for the data folder paths.
        val measureName =
            cubeWorkspace.metadata.measures[this.metadataCmdInfo.name].name
        if (cubeWorkspace.rowCount != 0L) {
            throw Res.getRuntimeException(
                Res.MeasureMetadataCommandException_2, cubeName, measureName
            )
        }
        cubeWorkspace.metadataStorage.createWriterContext()
            .use {

                it.cubeBuilder.measures.remove(measureName)
                it.save()
            }
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        // Data folders are deleted after the metadata is saved and refreshed. With partitioning
        // enabled, one rootPath/cubeName/partitionKey/measureName folder is deleted per partition
        // item; otherwise the single folder rootPath/cubeName/measureName is deleted.
        this.cubeWorkspace.metadata.run {
            if (this.enabledPartition) {
                val partitions = this.partition.allPartitionItems
                for (item in partitions) {
                    FileTools.deleteDir(File(Paths.get(olapWorkspace.rootPath, cubeName, item.key, measureName).toString()))
                }
            } else {
                FileTools.deleteDir(File(Paths.get(olapWorkspace.rootPath, cubeName, measureName).toString()))
            }
        }
    }
}
