/*
 * Backs up one object-typed measure of a partition. It registers one FileBackup per index file and
 * one per heap file, and both counts come from the index file count. For example, two index files
 * give index.yxw, index1.yxw, heap.yxw and heap1.yxw. Only the index files are kept for check,
 * which sums their row counts from the copied temp files and reports the total to the selector
 * context.
 */
package kd.bos.olapServer.backup

import java.nio.file.Paths
import java.util.ArrayList
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.selectors.SelectorContext

class MeasureObjectBackup(
        private val cubeWorkspace: AbstractCubeWorkspace,
        private val rootPath: String,
        private val measure: Measure)
    : DistributedBackup<IBackupItem>() {

    private val _indexFiles = ArrayList<FileBackup>();


    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val cubeName = cubeWorkspace.metadata.name;
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace);
        val path = Paths.get(rootPath, cubeName, partitionKey, measure.name).toString();
        val fileCount = BackupConstant.getFileCount(path,"index","yxw");
        for (i in 0 until fileCount){
            val measureIndex = FileBackup(cubeName, rootPath, Paths.get(partitionKey, measure.name,"index${if (i==0) "" else i}.yxw").toString(), BackupFileType.OtherFile);
            registerProxy(measureIndex);
            _indexFiles.add(measureIndex);
        }

        // Heap files reuse the index file count and are copied but not row-counted.
        for (i in 0 until fileCount){
            val measureHeap = FileBackup(cubeName, rootPath, Paths.get(partitionKey, measure.name,"heap${if (i==0) "" else i}.yxw").toString(), BackupFileType.OtherFile);
            registerProxy(measureHeap);
        }
        super.init(parallelTasks);
    }

    override fun check(context: SelectorContext) {
        var indexRowCount = 0;
        _indexFiles.forEach {
            val tempFile = it.tempFilePath
            // Index files without a temp path are skipped and add nothing to the total.
            if (tempFile != null){
                with(BackupConstant) {
                    ListMetadata(tempFile, isReadonly = true).use { metadata->
                        indexRowCount += metadata.count;
                    }
                }
            }
        }
        // All index files are reported together under the name index.yxw.
        context.checkRowCount(indexRowCount, "${measure.name}/index.yxw");
    }
}
