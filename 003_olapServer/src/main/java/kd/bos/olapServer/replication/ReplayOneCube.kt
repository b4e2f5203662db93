/*
 * Replays one cube's redo log into a cube workspace. replay() reads the redo file page by page and
 * keeps only records whose cube id matches redoCubeId and whose transaction id is not filtered
 * out, then sends each to metadata or row handling. One InputRow and one writer are reused for
 * every record. A metadata record closes the writer, runs the command, and then rebuilds both the
 * row and the writer against the new schema. The finally block always flushes and closes the
 * writer and the file.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/**
 * Records are matched by redoCubeId but written to the cube found by cubeId.
 */
internal class ReplayOneCube(
    private val olap: OlapWorkspace,
    lsnContext: SlaveLSNContext,
    path: String,
    private val redoCubeId: Int,
    cubeId: Int,
    private val maxTime: Long = Long.MAX_VALUE,
    private val ignoreTid: Set<Long> = HashSet(),
    private val maxTid: Long = Long.MAX_VALUE
) {

    private val cube: CubeWorkspace = olap.getCubeWorkspaceByCubeId(cubeId)

    /**
     * For a partitioned cube, the row takes its shape from the first partition item's metadata.
     */
    private var row: InputRow = if (cube.metadata.enabledPartition)
        InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
        else InputRow(cube.metadata)

    private var writer: IInputRowWriter = cube.createWriter()

    private val redoFile = ReadedRedoFile(path, lsnContext)

    fun replay() {
        try {
            while (redoFile.hasNext()) {
                val page = redoFile.next()

                // A page stamped after maxTime ends the whole replay, so later pages are never
                // read.
                if (page.timestamp > maxTime) {
                    return
                }

                while (page.hasNext()) {
                    val record = page.next()

                    if (record.head.cubeId != redoCubeId) {
                        continue
                    }

                    if (isInvalid(record.head.tid)) {
                        continue
                    }

                    replayRecord(record)
                }
            }
        } finally {
            writer.force()
            writer.close()
            redoFile.close()
        }
    }

    /**
     * With the default arguments, no transaction id is ever rejected.
     */
    private fun isInvalid(tid: Long): Boolean {
        if (tid > maxTid) {
            return true
        }
        if (ignoreTid.contains(tid)) {
            return true
        }

        return false
    }

    private fun replayRecord(record: RedoRecord) = when (record.head.type) {
        RedoType.METADATA -> {
            // Pending rows are flushed under the old schema before the metadata changes.
            writer.force()
            writer.close()
            execDDL(record.getDDLCommand())
            row = if (cube.metadata.enabledPartition)
                InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
                else InputRow(cube.metadata)
            writer = cube.createWriter()
        }
        RedoType.INSERT, RedoType.UPDATE -> execDML(record)

        else -> throw Res.getNotSupportedException(
            "impossible Redo Type ${record.head.type} for cube:$redoCubeId"
        )
    }


    private fun execDML(record: RedoRecord) = when (record.head.type) {
        RedoType.INSERT -> {
            record.getRow(row)
            // An INSERT decodes both the keys and the values.
            writer.add(record.partitionId, row.keys, row.values)
        }

        RedoType.UPDATE -> {

            // An UPDATE decodes only the measures and overwrites the row at rowIndex in its
            // partition.
            record.getMeasures(row)

            writer.update(
                record.partitionId,
                record.rowIndex,
                row.values
            )
        }

        else -> {
        }
    }

    private fun execDDL(cmd: String) {
        val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
        // The command runs while the cube's metadata write lock is held.
        cube.metadataLock.enterWrite {
            MetadataCommandExecutor(command, olap, cube).run()
        }
    }
}
