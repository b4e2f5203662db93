/*
 * Restores dimension keys from one LZMA-compressed content block. recovery decodes the block into
 * a temp file and then unzip opens that file as a dimension keys list. Each key goes into the keys
 * map of the cube's first sub-workspace, and a key that already exists fails the restore.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.tools.Res

internal class KeysRecoveryV2(
    inputStream: DataInputStream,
    private val cubePath: String,
    fileVersion: Int
) : BaseRecovery(inputStream, fileVersion), IRecoveryItem {
    override fun recovery(decoder: Decoder) {
        val file = File.createTempFile("keys", ".tmp")
        try{
            FileOutputStream(file).use { outputStream ->
                if (!decoder.Code(inputStream, outputStream, contentLength)) {
                    throw RuntimeException(Res.commonException_1)
                }
            }
            unzip(file)
        }
        finally{
            // The temp file is removed whether decoding or inserting fails or succeeds.
            file.delete()
        }
    }

    private fun unzip(file: File){
        // Only the first sub-workspace of the cube at cubePath receives the keys.
        val workspace: AbstractCubeWorkspace = CubeWorkspace(cubePath).subWorkspaces.next()
        try {
            val listMetadata = ListMetadata(file.absolutePath)
            val list = ZipIntDimensionKeysList(workspace.metadata, listMetadata)
            try {
                val count = list.count
                val keysMap = workspace.dataStorage.getOrCreateDimensionKeysMap(workspace.createSelectorContext())
                try {
                    var addNewCount = 0
                    (0 until count).forEach { i->
                        addNewCount++
                        val key = list[i]
                        val addedIndex = keysMap.getOrAdd(key)
                        // A negative result is taken as a newly added key; a non-negative one
                        // means the key was already present, and the restore stops.
                        require(addedIndex < 0) {
                            "addedIndex $addNewCount is exist at $addedIndex."
                        }
                    }
                    // Confirms the loop visited exactly count keys.
                    require(addNewCount == count)
                }
                finally {
                    // The map is forced and then closed even when an insert failed.
                    keysMap.apply {
                        (this as? IDataContainer)?.force()
                        (this as? IDataContainer)?.close()
                    }
                }
            } finally {
                list.close()
            }
        } finally {
            workspace.close()
        }
    }
}
