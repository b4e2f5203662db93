/*
 * Rebuilds a cube by copying its metadata into a temporary workspace, letting subclasses change
 * that metadata, and then copying the source rows across and swapping the rebuilt files into the
 * cube's directory. rebuild saves the edited metadata first. Then, under the source's metadata
 * write lock, it streams every source row through the per-dimension and per-measure value maps
 * into the target, closes the target and moves the directories, telling olapWorkspace about the
 * alter before and after the move. Open hooks let subclasses edit metadata, filter keys or values,
 * map members and values, and choose the write strategy. close deletes whatever directory
 * _tempPath names at that moment.
 */
package kd.bos.olapServer.metadata

import java.io.Closeable
import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res

open class CubeWorkspaceRebuilder(val olapWorkspace: OlapWorkspace, val source: CubeWorkspace) : Closeable {

    private val sourceCubeName: String
        get() = source.metadata.name

    /**
     * Holds the temp directory until moveFiles runs, then the "##" directory with the old files.
     * This property is declared before target so that its "" initializer runs before
     * createTempWorkspace sets the real path.
     */
    private var _tempPath: String = ""

    /**
     * Built during construction, so creating a rebuilder already copies the source metadata to
     * disk.
     */
    val target: CubeWorkspace = createTempWorkspace()

    private val sourceMetadata: Cube
        get() = source.metadata

    /**
     * The metadata is saved and reloaded before the lock is taken, so newMetadata already reflects
     * any reBuildMetadata changes.
     */
    fun rebuild(){
        target.metadataStorage.createWriterContext().use { context->
            reBuildMetadata(context.cubeBuilder)
            context.save()

        }
        target.onMetadataUpdated()
        newMetadata = target.metadata
        // The row copy and the directory swap both run while the source's metadata write lock is
        // held.
        source.metadataLock.enterWrite {
            writeToTarget(newMetadata)
            // The target is closed before its directory is moved into place.
            target.close()
            olapWorkspace.updateMetadata(CommandTypes.alter, sourceCubeName)
            moveFiles()
            olapWorkspace.updateMetadata(CommandTypes.alter, sourceCubeName)
        }
    }

    // Moves the current cube files aside to "##<name>" and the rebuilt files into place,
    // leaving transaction logs and cube.json files where they are.
    private fun moveFiles() {
        val sourcePath = Paths.get(olapWorkspace.rootPath, sourceCubeName).toFile()
        val oldFilesPath = Paths.get(olapWorkspace.rootPath, "##" + sourceCubeName).toFile()
        // Names kept in the cube directory by both moves, extended with any command logs, zipped
        // transaction logs and "cube.json.old*" files found there.
        val doNotMoveFile = mutableSetOf("transaction.log", IMetadataDatabase.CubeJsonFileName)
        val files = sourcePath.listFiles()
        files?.forEach {
            val fileName = it.name
            if (it.isFile && (isTransactionFile(fileName) || isOldTransactionFile(fileName) || isOldCubeJson(fileName))) {
                doNotMoveFile.add(fileName)
            }
        }

        FileTools.moveDir(sourcePath, oldFilesPath, doNotMoveFile, true)
        FileTools.moveDir(File(this._tempPath), sourcePath, doNotMoveFile, true)
        // After the swap, the temp directory no longer exists, so close will delete the directory
        // holding the old files instead.
        this._tempPath = oldFilesPath.toString()
    }

    protected lateinit var newMetadata: Cube

    protected open fun writeToTarget(cube: Cube){
        // Maps are built by index, so dimensionMaps[i] and measureMaps[i] line up with
        // cube.dimensions[i] and cube.measures[i].
        val dimensionMaps = Array(cube.dimensions.count){ i-> createDimensionValueMap(cube.dimensions[i])}
        val measureMaps = Array(cube.measures.count){ i ->createMeasureValueMap(cube.measures[i])}
        // The query runs against the source metadata but selects the target's names. Dimensions
        // are added first and measures after, so select field i is dimension i and field
        // dimensions.count + i is measure i.
        val builder = QueryBuilder(sourceMetadata)
        cube.dimensions.forEach{
            builder.addSelectField(it.name)
        }
        cube.measures.forEach {
            builder.addSelectField(it.name)
        }
        val query = builder.query
        source.createQuerySession(query, false).use{

            it.createReader().use{ sourceReader->
                val targetRow = InputRow(cube)
                val dimField = Array(cube.dimensions.count){ i-> sourceReader.selectFields[i] as IDimensionSelectField}
                val meaField = Array(cube.measures.count){ i-> sourceReader.selectFields[i + cube.dimensions.count] as IMeasureSelectField}
                target.createWriter(createAddOrUpdateStrategy()).use{
                    try {
                        // The label lets the inner dimension loop drop the whole row.
                        l@ while (sourceReader.next()) {

                            for (i in dimensionMaps.indices) {
                                val targetMemberPosition = dimensionMaps[i].map(dimField[i].current)
                                // the source member has no counterpart in the target dimension: skip the row
                                if (targetMemberPosition < 0) continue@l
                                val member = dimensionMaps[i].targetDimension.members[targetMemberPosition]
                                targetRow.setDimensionValue(dimensionMaps[i].targetDimension, member)
                            }
                            // Here a plain continue already applies to the while loop.
                            if (ignoreKey(targetRow.keys)) continue
                            // A row is dropped only if every mapped measure value is ignored,
                            // which by default means null. With zero measures, deleteIt stays true
                            // and every row is dropped.
                            var deleteIt = true
                            for (i in measureMaps.indices) {
                                val targetValue = measureMaps[i].map(meaField[i].current)
                                deleteIt = deleteIt && ignoreValue(targetValue)
                                targetRow.setMeasureValue(measureMaps[i].targetMeasure, targetValue)
                            }
                            if (deleteIt) continue
                            it.addOrUpdate(targetRow)
                        }
                    } finally {
                        // force runs in finally, so the rows written so far are flushed even if
                        // reading or writing throws.
                        ParallelTaskManager.begin().use{ _ ->
                            it.force()
                        }
                    }
                }
            }

        }


    }

    private fun isOldTransactionFile(fileName: String) =
         (fileName.startsWith("transaction_") && fileName.endsWith(".log.zip"))

    private fun isTransactionFile(fileName: String) =
        (fileName.startsWith("commands") && (fileName.endsWith(".log") || fileName.endsWith(".logz")))

    /**
     * Returns null by default; subclasses may supply a strategy that is passed to
     * target.createWriter.
     */
    protected open fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? {
        return null
    }

    private fun isOldCubeJson(fileName: String) = fileName.startsWith("cube.json.old")

    protected open fun IInputRowWriter.addFunc(row: IInputRow) {
        addOrUpdate(row)
    }

    private fun createTempWorkspace(): CubeWorkspace {
        val tempPath = FileTools.getTempPath(olapWorkspace.rootPath)
        this._tempPath = tempPath
        source.metadataStorage.copyTo(tempPath)
        return CubeWorkspace(tempPath)
    }

    protected open fun reBuildMetadata(builder: CubeBuilder) {
    }

    protected open fun ignoreKey(key: IDimensionKeys): Boolean {

        return false
    }

    protected open fun ignoreValue(value: Any?): Boolean {
        return value == null
    }

    protected open fun createSourceIndexSequence():LongIterator{
        return (0 until source.rowCount).iterator()
    }
    /**
     * Throws if the target dimension's name does not exist in the source cube.
     */
    protected open fun createDimensionValueMap(targetDimension: Dimension): DimensionValueMap{
        val sourceDimension = sourceMetadata.dimensions.tryGet(targetDimension.name)
        if (sourceDimension != null)
            return createCopyDimensionValueMap(targetDimension, sourceDimension)
        throw Res.getRuntimeException(Res.CubeWorkspaceRebuilderException_1, targetDimension.name)
    }

    /**
     * Only the name is checked here; values are passed through unchanged.
     */
    protected open fun createMeasureValueMap(targetMeasure: Measure): MeasureValueMap{
        val sourceMeasure = sourceMetadata.measures.tryGet(targetMeasure.name)
        if (sourceMeasure != null)
            return DirectCopyMeasureValueMap(targetMeasure)
        throw Res.getRuntimeException(Res.CubeWorkspaceRebuilderException_1, targetMeasure.name)
    }
    private fun createCopyDimensionValueMap(
        targetDimension: Dimension,
        sourceDimension: Dimension
    ): DimensionValueMap {
        val sourceMembers = sourceDimension.members
        val targetMembers = targetDimension.members
        // position of each source member in the target dimension, -1 if it is missing there
        val source2target = IntArray(sourceMembers.count) { i ->
            val member = targetMembers.tryGet(sourceMembers[i].name)
            if (member != null) member.position else -1
        }
        // The map is a direct copy only if every source member keeps its position. Source A,B with
        // target A,B,C gives [0,1], which is direct, because target members beyond the source
        // count are not checked.
        var directCopy = true
        loop@ for (i in source2target.indices)
            if (i != source2target[i]) {
                directCopy = false
                break@loop
            }

        return if (directCopy) DirectCopyDimensionValueMap(targetDimension)
        else CopyDimensionValueMap(targetDimension, source2target)
    }

    /**
     * require throws if the directory cannot be deleted.
     */
    override fun close() {
        target.close()
        if(this._tempPath.isNotEmpty()) {
           File(this._tempPath).apply {
               deleteRecursively().apply { require(this) }
           }
        }
    }

     /**
      * map turns a source member position into a target member position, or a negative number when
      * the member is absent.
      */
     abstract class DimensionValueMap(val targetDimension: Dimension) {
        abstract fun map(sourceMemberPosition : Int) : Int
    }

    private class DirectCopyDimensionValueMap(targetDimension: Dimension) : DimensionValueMap(targetDimension) {
        override fun map(sourceMemberPosition: Int) = sourceMemberPosition
    }

    private class CopyDimensionValueMap(targetDimension: Dimension, val sourceMapToTarget : IntArray) : DimensionValueMap(targetDimension) {
        override fun map(sourceMemberPosition: Int) = sourceMapToTarget[sourceMemberPosition]
    }

    abstract class MeasureValueMap(val targetMeasure: Measure) {
        abstract fun map(meaValue : Any?) : Any?
    }

    private class DirectCopyMeasureValueMap(targetMeasure: Measure)  : MeasureValueMap(targetMeasure) {
        override fun map(meaValue: Any?) = meaValue
    }


}
