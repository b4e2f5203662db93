/*
 * Restores dimension keys from per-dimension run-length files. The caller registers one
 * KeyFileRecovery per dimension through addDimensionFile, in the same order as the cube metadata.
 * recovery then checks that the count and names match, decodes each entry into its temp file and
 * queues writeKeys as a subtask. writeKeys reads one value from every dimension file per row and
 * adds the combined key to the keys map. The temp files stay open until writeKeys or a failure
 * closes them.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedInputStream
import java.io.FileInputStream
import kd.bos.olapServer.backup.bigFile.RunLengthDimensionKeyReader
import kd.bos.olapServer.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.computingEngine.TargetKey
import kd.bos.olapServer.storages.AbstractCubeWorkspace

internal class KeysRecoveryV3(private val context: RecoveryContext) : IRecoveryItem {
    private val _dimensionList : ArrayList<KeyFileRecovery> = ArrayList()

    override fun recovery(decoder: Decoder) {
        recoveryCoreV3(decoder)
    }

    fun addDimensionFile(fileRecovery: KeyFileRecovery){
        _dimensionList.add(fileRecovery)
    }

    private fun recoveryCoreV3(decoder: Decoder){
        val realWorkspace = context.getRealWorkspace("")
        val cube = realWorkspace.metadata
        // Fails before decoding anything when the registered files do not cover every dimension.
        require(cube.dimensions.count == _dimensionList.size)
        try{
            _dimensionList.forEachIndexed { index, elem ->
                require(cube.dimensions[index].name == elem.dimensionName)
                elem.writeToTemp(decoder)
            }
            // Key insertion is deferred to a subtask, so the decoded temp files must survive until
            // it runs.
            context.subTask{
                writeKeys(cube.name, realWorkspace)
            }
        }
        catch (ex: Exception){
            // On failure the temp files are released here, because the subtask that would close
            // them never gets scheduled.
            close()
            throw ex
        }

    }

    private fun writeKeys(cubeName: String, realWorkspace: AbstractCubeWorkspace){
        val keysMap = realWorkspace.dataStorage.getOrCreateDimensionKeysMap(realWorkspace.createSelectorContext())
        try {
            val readers = Array(_dimensionList.size) {index ->
                RunLengthIntListReader(BufferedInputStream(FileInputStream(_dimensionList[index].filePath)))
            }
            val reader = RunLengthDimensionKeyReader(readers)
            val key = IntArray(_dimensionList.size)
            val dimKey = TargetKey(realWorkspace.metadata, key)
            val cancellableToken = CancellableToken.continueToken
            reader.use {
                // Stops when the reader has no more rows or when the token no longer allows
                // continuing.
                while (cancellableToken.canContinue()){
                    if(!it.read(key)){
                        break
                    }
                    val addedIndex = keysMap.getOrAdd(dimKey)
                    // A non-negative index means the key already existed, which fails the restore.
                    require(addedIndex < 0) {
                        "cube($cubeName),key($dimKey) is exist."
                    }
                }
            }
        }
        finally {
            // The keys map is forced and closed, then the dimension files are released, even when
            // an insert throws.
            keysMap.apply {
                (this as? IDataContainer)?.force()
                (this as? IDataContainer)?.close()
            }
            close()
        }
    }

    private fun close(){
        _dimensionList.forEach { it.close() }
        _dimensionList.clear()
    }
}
