/*
 * Restores a partition's dimension keys from a backup. Each registered dimension file is first
 * decoded into a temp file. Then all temp files are read together as run-length encoded int lists,
 * and every key built from them is added to the workspace's dimension keys map. Files must be
 * added through addDimensionFile in the cube's dimension order before recovery runs, because the
 * index-th file is matched to the index-th dimension. If a step fails, the file recoveries are
 * closed and cleared; the key-writing subtask also closes them when it finishes.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import kd.bos.olapServer.backup.bigFile.RunLengthDimensionKeyReader
import kd.bos.olapServer.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.computingEngine.TargetKey
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.FileInputStream
import java.nio.file.Paths
import java.util.ArrayList

internal class KeysRecoveryV4(
        private val partitionName: String,
        private val context: RecoveryContext)
    : IRecoveryItem {

    private val _dimensionList = ArrayList<KeyFileRecovery>()

    override fun recovery(decoder: Decoder) {
        recoveryCoreV4(decoder)
    }


    fun addDimensionFile(fileRecovery: KeyFileRecovery) {
        _dimensionList.add(fileRecovery);
    }

    private fun recoveryCoreV4(decoder: Decoder) {
        val realWorkspace = context.getRealWorkspace(partitionName);
        val cube = realWorkspace.metadata;
        // One file per dimension is required, so each key read later has exactly one value per
        // dimension.
        require(cube.dimensions.count == _dimensionList.size);

        try {
            _dimensionList.forEachIndexed { index, elem ->
                require(elem.partitionName == partitionName);
                // Compare paths with separators stripped so the check is platform independent
                val expect = java.nio.file.Paths.get(elem.dimensionName).toString().replace("\\", "").replace("/", "")
                val actual = java.nio.file.Paths.get(partitionName, cube.dimensions[index].name).toString().replace("\\", "").replace("/", "")
                // Example: a file named "p1/Account" and partition "p1" with dimension "Account"
                // both reduce to "p1Account", so they match on either separator style.
                require(expect == actual) { "dimension name error, $expect \t $actual" };
                elem.writeToTemp(decoder);
            }
            // Runs only after every dimension has been decoded to its temp file, since writeKeys
            // reads those files.
            context.subTask { writeKeys(cube.name, realWorkspace); }
        }catch (ex:Exception){
            close()
            throw ex
        }
    }

    private fun writeKeys(cubeName: String, realWorkspace: AbstractCubeWorkspace) {
        try {
            val keysMap = realWorkspace.dataStorage.getOrCreateDimensionKeysMap(realWorkspace.createSelectorContext());
            try {
                // Readers are created in dimension order, so slot i of each key read comes from
                // dimension i's file.
                val readers = Array(_dimensionList.size) { index -> RunLengthIntListReader(BufferedInputStream(FileInputStream(_dimensionList[index].filePath))); }
                RunLengthDimensionKeyReader(readers).use { keyReader ->
                    val value = IntArray(_dimensionList.size);
                    // The value array is refilled by each read, and key is built once from that
                    // array before the loop.
                    val key = TargetKey(realWorkspace.metadata, value)
                    val continueToken = CancellableToken.continueToken
                    // The loop stops when the reader reports no more rows or the continue token
                    // says to stop.
                    while (continueToken.canContinue()) {
                        if (keyReader.read(value)) {
                            val addedIndex = keysMap.getOrAdd(key)
                            // A non-negative index is treated as an existing key, so a duplicate
                            // key in the backup fails the recovery.
                            require(addedIndex < 0) { "cube($cubeName),key($key) is exist." }
                        } else {
                            break;
                        }
                    }
                }
                (keysMap as? IDataContainer)?.force();
            }finally {
                (keysMap as? Closeable)?.close();
            }
        }finally {
            close();
        }
    }

    /**
     * Closes every file recovery and empties the list, so a second call does nothing.
     */
    private fun close(){
        _dimensionList.forEach { it.close() }
        _dimensionList.clear();
    }
}
