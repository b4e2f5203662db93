/*
 * Copies every dimension's key column of a cube workspace into its own temp file, one file per
 * dimension in metadata order, and exposes each file as a FileBackup entry for the manifest and
 * the LZMA content. The copy runs in two phases. init makes the first pass, which writes only
 * whole 65536-row blocks. A later copyRowsToTempFile call appends the rest, and _keyLastCount
 * records where each pass stopped. flush must follow the last copy so the FileBackup entries see
 * complete files, and close releases the writers and deletes the temp files.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kd.bos.olapServer.backup.bigFile.RunLengthIntListWriter
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.ICubeDataLock
import kd.bos.olapServer.storages.selectors.ListIntSelector
import kd.bos.olapServer.storages.selectors.SelectorContext

internal class KeysBackup(private val cubeWorkspace: AbstractCubeWorkspace,
                          dataLock: ICubeDataLock) :
    IBackupItem{

    val dataLock = dataLock
    /**
     * Index i here matches dimension i in the key lists and in _fileBackups.
     */
    private val _files : Array<File> = cubeWorkspace.metadata.dimensions.let {
        Array(it.count) { i ->
            File.createTempFile(
                "dim_${it[i].name}", ".tmp"
            )
        }
    }

    /**
     * Rows below this index are already in every temp file, so a later pass starts here instead of
     * at zero.
     */
    private var _keyLastCount = 0
    private val writers =
        Array(_files.size) { index ->
            RunLengthIntListWriter(BufferedOutputStream(_files[index].outputStream()))
        }
    private var _isFirstZipInt = true

    /**
     * Assigned in the init block at the end of the class, which runs after _files exists.
     */
    private val _fileBackups: Array<FileBackup>
    override val fileCount: Int
        get() = _files.size

    override fun writeManifest(stream: DataOutputStream){
        _fileBackups.forEach {
            it.writeManifest(stream)
        }
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream){
        _fileBackups.forEach {
            it.writeContent(encoder, stream)
        }
    }

    /**
     * The parallel task list is ignored; the first copy runs synchronously here.
     */
    override fun init(parallelTasks:MutableList<()-> Unit>){
        copyRowsToTempFile()
    }

    override fun check(context: SelectorContext){
    }

    override fun close(){
        writers.forEach { it.close() }
        _files.forEach { it.delete() }
    }

    /**
     * Returns the row count taken from the first dimension's list; with no dimensions it returns 0
     * and writes nothing.
     */
    fun copyRowsToTempFile():Int{
        var allRowCount = 0
        // The read lock covers only building the key lists; the writing in zipInt runs after it is
        // released.
        val keysList = dataLock.readLock.use{
            createKeysList().also {
                if (it.isNotEmpty()) {
                    allRowCount = it[0].count
                }
            }
        }
        try {
            zipInt(keysList, allRowCount)
        } finally {
            keysList.forEach { (it as? Closeable)?.close() }
        }
        return allRowCount
    }

    private fun createKeysList(): Array<IImmutableListInt>{
        val byteBufferProvider = cubeWorkspace.dataStorage.byteBufferProvider
        val selector = ListIntSelector(
            byteBufferProvider,
            cubeWorkspace.createSelectorContext())
        return cubeWorkspace.metadata.dimensions.let {
            Array(it.count) { i -> selector.getOrCreateImmutableListInt(it[i]) }
        }
    }

    private fun zipInt(keysList: Array<IImmutableListInt>, rowCount: Int){
        require(keysList.size == writers.size)
        // The first pass only writes whole blocks of 65536 rows.
        val endIndex = if(_isFirstZipInt) {
            _isFirstZipInt = false
            // For example, 150000 rows give 150000 - 18928 = 131072 on the first pass, and a
            // second call with the same count writes rows 131072 to 149999.
            rowCount - rowCount.rem(65536)
        } else rowCount
        // When no new rows reach endIndex, no threads are started and the counter stays put.
        if(_keyLastCount < endIndex){
            val executor = Executors.newCachedThreadPool()
            // Each dimension gets its own task and its own writer, so no writer is shared between
            // threads.
            val writeThreads = Array(keysList.size){ index ->
                val writer = writers[index]
                val data = keysList[index]
                executor.submit {
                    for (j in _keyLastCount until endIndex) {
                        writer.write(data.get( j))
                    }
                }
            }
            try {
                writeThreads.forEach { it.get() }
            } finally {
                executor.shutdown()
                // Waits for the other dimensions' tasks, which may still read key lists the caller closes next.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
            }
            // Advanced only after every task has finished; a failed task throws from get and
            // leaves the counter unchanged.
            _keyLastCount = endIndex
        }
    }

    fun flush(){
        writers.forEach { it.flush() }
        _fileBackups.forEach {
            // Called with an empty task list, so no parallel work is queued.
            it.init(arrayListOf())
        }
    }

    init {
        val dimensions = cubeWorkspace.metadata.dimensions
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        // Each entry is stored under the partition key as the dimension name with a .keys suffix.
        this._fileBackups = Array(_files.size){ i ->
            FileBackup(_files[i].absolutePath,
                BackupFileType.Keys,
                Paths.get(partitionKey, "${dimensions[i].name}.keys").toString(),
                false)
        }
    }
}
