/*
 * Fills in empty data and index formats on a cube's dimension and measure builders by probing
 * files in a folder named after each builder under path. Formats that are already set are left
 * untouched. If no expected file is found, the format stays empty. Meeting an older dimension
 * index file type throws a not-supported exception, so repair can fail part way after some
 * builders have already been updated.
 */
package kd.bos.olapServer.metadata.builds

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import kd.bos.olapServer.storages.selectors.ExtensionTypes
import kd.bos.olapServer.tools.Res

class FileFormatChecker(private val path: String, private val cubeBuilder: CubeBuilder) {
    companion object {
        const val DimensionDataFormat_RK2 = "rk2"
        const val DimensionDataFormat_RK = "rk"
        const val DimensionDataFormat_DK = "dk"
        const val DimensionIndexFormat_MV2 = "mv2"
        const val DimensionIndexFormat_MV3 = "mv3"
        /**
         * Names the index format that current dimension files use; it equals the mv3 value.
         */
        const val Current_DimensionIndexFormat = DimensionIndexFormat_MV3
        const val MeasureFormat_Decimal = "decimal"
        const val MeasureFormat_Object = "object"
    }

    /**
     * 修复各个文件类型的兼容问题
     */
    fun repair() {
        /** 修复Dimension.Format  */
        for (dimBuilder in cubeBuilder.dimensions) {
            // Only empty formats are probed, so calling repair again after a success changes
            // nothing.
            if (dimBuilder.dataFormat.isEmpty()) {
                repairDimensionDataFormat(dimBuilder)
            }
            if (dimBuilder.indexFormat.isEmpty()) {
                repairDimensionIndexFormat(dimBuilder)
            }
        }
        /** 修复Measure.Format  */
        for (measureBuilder in cubeBuilder.measures) {
            if (measureBuilder.dataFormat.isEmpty()) {
                repairMeasureFormat(measureBuilder)
            }
        }
    }

    private fun repairDimensionDataFormat(dimBuilder: DimensionBuilder) {
        val dimPath = Paths.get(path, dimBuilder.name)
        if (!Files.exists(dimPath)) {
            return
        }
        // The first match wins, in the order rk2, rk, dk; for a dimension named D under path P,
        // the first probe is P/D/D.rk2.
        var rk2DataPath = Paths.get(dimPath.toString(), "" + dimBuilder.name + ".rk2")
        if (Files.exists(rk2DataPath)) {
            dimBuilder.dataFormat = DimensionDataFormat_RK2
            return
        }
        var rkDataPath = Paths.get(dimPath.toString(), "" + dimBuilder.name + ".rk")
        if (Files.exists(rkDataPath)) {
            dimBuilder.dataFormat = DimensionDataFormat_RK
            return
        }
        var dkDataPath = Paths.get(dimPath.toString(), "" + dimBuilder.name + ".dk")
        if (Files.exists(dkDataPath)) {
            dimBuilder.dataFormat = DimensionDataFormat_DK
            return
        }
    }

    private fun repairDimensionIndexFormat(dimBuilder: DimensionBuilder) {
        // Dimensions with no members are skipped, and their index format stays empty.
        if (dimBuilder.members.count() == 0) {
            return
        }
        val dimPath = Paths.get(path, dimBuilder.name)
        if (!Files.exists(dimPath)) {
            return
        }
        val mv3Path = Paths.get(dimPath.toString(), "main.mv3dat")
        if (Files.exists(mv3Path)) {
            dimBuilder.indexFormat = DimensionIndexFormat_MV3
            return
        }
        // listFiles gives null when the folder cannot be listed, and the method then returns with
        // the format unset. The scan stops at the first mv2 file, but an older-type file listed
        // before it throws first, so the outcome follows listing order.
        for (f in File(dimPath.toString()).listFiles() ?: return) {
            val extension = f.extension
            if (extension == ExtensionTypes.minV2DataType) {
                dimBuilder.indexFormat = DimensionIndexFormat_MV2
                break
            } else if (extension == ExtensionTypes.minDataType || extension == ExtensionTypes.roaringDataType || extension == ExtensionTypes.basicDataType) {
                throw Res.getNotSupportedException(Res.FileFormatCheckerException_1, f)
            }
        }
    }

    private fun repairMeasureFormat(measureBuilder: MeasureBuilder) {
        val measurePath = Paths.get(path, measureBuilder.name)
        if (!Files.exists(measurePath)) {
            return
        }
        // Object is probed before decimal, so a folder that holds both index.yxw and main.dat is
        // marked object.
        val objectPath = Paths.get(measurePath.toString(), "index.yxw")
        if (Files.exists(objectPath)) {
            measureBuilder.dataFormat = MeasureFormat_Object
            return
        }
        val decimalPath = Paths.get(measurePath.toString(), "main.dat")
        if (Files.exists(decimalPath)) {
            measureBuilder.dataFormat = MeasureFormat_Decimal
            return
        }
    }
}
