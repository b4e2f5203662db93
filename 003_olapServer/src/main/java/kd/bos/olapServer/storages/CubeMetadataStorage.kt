/*
 * Attaches file-level actions under `path` to metadata events before they run. `invokeEvent` binds
 * the common storage handlers, then this class's `bind`, then invokes the event. `bind` picks a
 * handler by event type, and each handler registers a before, core or after action rather than
 * acting at once. After that, `dataStorage` binds the same event. These actions check default
 * members for new dimensions, delete partition or dimension directories, and remove a measure's
 * data files when decimal becomes object.
 */
package kd.bos.olapServer.storages

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.storages.selectors.SelectorContext
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res

class CubeMetadataStorage(
        private val resourcePool: CubeResourcePool,
        val path: String,
        private val dataStorage: CubeDataStorage) {

    /**
     * Every hook must be registered before `invoke()`, because only hooks attached by that point
     * run as part of the event.
     */
    fun invokeEvent(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        bind(event).invoke()
    }

    private fun bindCreateDimension(event: CreateDimensionEvent) {
        val cube = dataStorage.cube
        val dimBuilder = event.dimBuilder
        val rowCount = event.rowCount

        event.before {
            val dimName = dimBuilder.name
            val defaultMemberName = dimBuilder.defaultMemberName
            // With an empty default name, `allowNull` true gives `Member.Null` and false gives "".
            // The "" case then throws whenever the cube has rows.
            val realDefaultMemberName = if (defaultMemberName.isEmpty())
                if (dimBuilder.allowNull) Member.Null else ""
            else
                dimBuilder.defaultMemberName

            // Existing rows need a default member for the new dimension
            if (realDefaultMemberName.isEmpty() && rowCount > 0L)
                throw Res.getRuntimeException(Res.CubeStorageBasicException_2, cube.name, rowCount, dimName)

            // Stays null when there is no default name; otherwise it is looked up in the builder's
            // own members.
            event.defaultMemberBuilder =
                if (realDefaultMemberName.isNotEmpty())
                    dimBuilder.members[realDefaultMemberName]
                else null
        }
    }

    /**
     * Event types not matched here still go through `dataStorage.bind`, and the same event is
     * returned for chaining.
     */
    fun bind(event: MetadataEvent): MetadataEvent {
        when (event) {
            is CreateDimensionEvent -> {
                this.bindCreateDimension(event)
            }
            is DropDimensionEvent -> {
                this.bindDropDimension(event)
            }
            is DropMemberEvent -> {
                this.bindDropMember(event)
            }
            is AlterMeasureEvent -> {
                this.bindAlterMeasure(event)
            }
        }
        dataStorage.bind(event, SelectorContext(resourcePool))
        return event
    }

    private fun bindDropMember(event: DropMemberEvent) {
        // Only drops in a partition dimension touch files, and the check runs in the before phase.
        if (event.isPartitionDimension) {
            event.before {
                val partitionDir = File(path)
                if (partitionDir.exists()) {
                    // If the resource pool holds no rows, the whole directory is deleted without
                    // checking its members.
                    if (resourcePool.rowCount == 0) {
                        event.addDeleteDir(partitionDir)
                    } else {
                        // The partition directory name lists its member names joined by '&'
                        val name = partitionDir.name
                        val partitionMembers = name.split("&")
                        val allMembers = event.dimension.members
                        partitionMembers.forEach { memberName ->
                            val member = allMembers.tryGet(memberName)
                            // For a directory "A&B" where B is dropped, the split gives A and B.
                            // Only B matches, so the directory is queued for deletion and marked
                            // as referenced. Names not found in the dimension are skipped.
                            if (member != null && event.dropMembers.contains(member)) {
                                if (!event.allowDropMemberWhenRowReferenced)
                                    throw Res.getRuntimeException(Res.MemberMetadataCommandException_3, event.dimension.name, member.name)

                                event.addDeleteDir(partitionDir)
                                event.markHasReference()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        for (m in event.measures) {
            // Only a change from decimal to object qualifies, and each such measure gets its own
            // after hook.
            if (m.dataType == OlapDataTypes.decimal && event.newDataType == OlapDataTypes.`object`) {
                event.after {
                    val flagPath = Paths.get(path, "${m.name}/flags.dat").toString()
                    val mainPath = Paths.get(path, "${m.name}/main.dat").toString()
                    // Throws unless both `flags.dat` and `main.dat` under the measure's directory
                    // were deleted.
                    if (!(File(flagPath).delete() && File(mainPath).delete()))
                        throw Res.getRuntimeException(Res.MeasureMetadataCommandException_3, m.name, event.cubeName)
                }
            }
        }
    }

    private fun bindDropDimension(event: DropDimensionEvent) {
        // On a rebuild the directory is kept; otherwise the subdirectory named after the dimension
        // is removed if it exists.
        event.core {
            if (event.isRebuild) {
                return@core
            }
            val dimensionName = event.dimension.name
            val dimDirectionPath = Paths.get(path, dimensionName).toString()
            val file = File(dimDirectionPath)
            if (file.exists()) {
                FileTools.deleteDir(file)
            }
        }
    }
}
