/*
 * Offline maintenance on a cube directory: turning MMF metadata back into a cube.json file,
 * blanking stored measure data, and replaying a transaction log over an optional backup. Each
 * public method opens and closes the storage objects it needs, so each takes only paths and they
 * need no call order.
 */
package kd.bos.olapServer.tools

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.file.Paths

import kd.bos.olapServer.backup.RecoveryMixTransactionLog
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace

class CubeTool {

    fun downgradeMetadata(cubePath: String) {
        val mmfFile = File(cubePath, "cube.metaE")
        // Only cube.metaE is checked; without it the method prints a notice and changes nothing.
        if (!mmfFile.exists()) {
            println("目录 $cubePath 没有 MMF 版本的元数据，无需降级！")
            return
        }

        val database = IMetadataDatabase.readFrom(cubePath)
        database.createWriterContext().use { writerContext ->
            val builder = writerContext.cubeBuilder
            val jsonStr = JsonHelper.mapper.writeValueAsString(builder)
            val newJsonFile = File(cubePath, "cube.json")
            newJsonFile.writeText(jsonStr)
        }

        // The MMF files are deleted only after use has closed the writer context; their delete
        // results are ignored.
        File(cubePath, "cube.metaB").delete()
        File(cubePath, "cube.metaE").delete()
        File(cubePath, "cube.metaH").delete()
    }

    fun databaseDesensitization(cubePath: String) {
        val cubeWorkspace = CubeWorkspace(cubePath)
        val metadata = cubeWorkspace.metadata
        for (subWorkspace in cubeWorkspace.subWorkspaces) {
            // 清理数据
            val rowCount = subWorkspace.rowCount

            if (rowCount > 0) {
                // clear subworkspace and close
                val nullMeasure = NullMeasureValues(metadata.measures.count)
                val measureValuesList = subWorkspace.dataStorage.createValuesList()
                // 用null的度量值清理掉原始数据
                for (i in 0 until measureValuesList.count) {
                    // One shared all-null row, sized to the measure count, overwrites every stored
                    // row.
                    measureValuesList[i] = nullMeasure
                }

                // 只是清理原始数据文件中的数据
                // 维度数据、索引等元数据并没有真正的清理掉
                // 后续可能需要采用一个替换算法来对维度数据进行脱敏处理
                measureValuesList.force()
                measureValuesList.close()
            }
        }

        cubeWorkspace.close()

        // With the workspace closed, heap*.yxw files under each measure directory are emptied by
        // deleting and recreating them; a missing directory makes listFiles return null and is
        // skipped.
        for (measure in metadata.measures) {
            val files = File(Paths.get(cubePath, measure.name).toString()).listFiles() ?: continue
            for (file in files) {
                if (file.name.startsWith("heap") && file.name.endsWith(".yxw")) {
                    file.delete()
                    file.createNewFile()
                }
            }
        }
    }

    fun transactionLogRedo(targetPath: String, cubeName: String, backupFilePath: String, transactionLogPath: String) {
        val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(targetPath), targetPath)
        // An empty backup path replays the log with a null stream; otherwise the backup stream is
        // closed once rebuildCube returns or throws.
        if (backupFilePath.isEmpty()) {
            RecoveryMixTransactionLog(olapWorkspace, cubeName,
                    targetPath, null as InputStream?, transactionLogPath).rebuildCube()
        } else {
            FileInputStream(backupFilePath).use { inputStream -> RecoveryMixTransactionLog(olapWorkspace, cubeName,
                    targetPath, inputStream, transactionLogPath).rebuildCube() }
        }
    }

    private class NullMeasureValues(override val count: Int) : IMeasureValues {
        override fun get(measureIndex: Int): Any? {
            return null
        }
    }
}
