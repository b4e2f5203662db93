/*
 * Backs up one decimal measure of a cube partition. init registers a FileBackup for each of the
 * measure's main data files and, if there is at least one and a flags.dat exists, one for the
 * flags file; then it hands over to the base class. check runs on the copied temp files: it sums
 * the row counts of all main files and reads the flag count, then passes both to the selector
 * context's checkRowCount.
 */
package kd.bos.olapServer.backup

import java.io.File
import java.nio.file.Paths
import java.util.ArrayList
import kd.bos.olapServer.memoryMappedFiles.ListBooleanMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListBoolean
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.selectors.SelectorContext

class MeasureDecimalBackup(
        private val cubeWorkspace: AbstractCubeWorkspace,
        private val rootPath: String,
        private val measure: Measure)
    : DistributedBackup<IBackupItem>() {

    private val _mainFiles = ArrayList<FileBackup>();
    private var _flagFile: FileBackup? = null;


    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val cubeName = cubeWorkspace.metadata.name;
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace);
        val path = Paths.get(rootPath, cubeName, partitionKey, measure.name).toString();
        // Counts the main*.dat files in the measure's backup directory; this sets how many main
        // files are registered.
        val fileCount = BackupConstant.getFileCount(path,"main","dat");
        for (i in 0 until fileCount){
            // Names follow the index: i=0 gives main.dat, i=1 gives main1.dat, i=2 gives
            // main2.dat.
            val measureMain = FileBackup(cubeName, rootPath, Paths.get(partitionKey, measure.name,"main${if (i==0) "" else i}.dat").toString(), BackupFileType.MeasureMain);
            registerProxy(measureMain);
            _mainFiles.add(measureMain);
        }

        // The flags file is looked for only when main files exist, and only if it is present on
        // disk.
        if (fileCount != 0){
            val flagFile = Paths.get(partitionKey, measure.name,"flags.dat").toString()
            if (File(Paths.get(rootPath, cubeName, flagFile).toString()).exists()){
                val measureFlag = FileBackup(cubeName, rootPath, flagFile, BackupFileType.OtherFile);
                registerProxy(measureFlag);
                _flagFile = measureFlag;
            }
        }
        // Proxies are registered before the base init runs.
        super.init(parallelTasks);
    }

    override fun check(context: SelectorContext) {
        var mainRowCount = 0;
        _mainFiles.forEach {
            val tempFile = it.tempFilePath
            // A file without a temp path adds nothing to the total.
            if (tempFile != null){
                with(BackupConstant) {
                    ListMetadata(tempFile, isReadonly = true).use { metadata->
                        mainRowCount += metadata.count;
                    }
                }
            }

        }
        // The total over all main files is reported under the single name main.dat.
        context.checkRowCount(mainRowCount, "${measure.name}/main.dat");
        var flagRowCount = 0;
        // With no flags file the count stays 0, and it is still checked.
        _flagFile?.let {
            val tempFile = it.tempFilePath
            if (tempFile != null){
                MutableCanSetListBoolean(ListBooleanMetadata(tempFile, isReadonly = true)).use{
                    flagRowCount = it.count;
                }
            }
        }
        context.checkRowCount(flagRowCount, "${measure.name}/flags.dat");
    }
}
