/*
 * Restores one backed-up file into the cube folder. splitPath breaks the stored relative path on
 * either slash kind. recovery then checks that the joined path stays under cubePath and is not
 * cubePath itself. It creates missing parent folders one level at a time and writes the decoded
 * content through the inherited writeToFile.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.nio.file.Paths

class FileRecovery(inputStream: DataInputStream, private val cubePath:String,fileVersion:Int)
    :BaseRecovery(inputStream,fileVersion), IRecoveryItem {


    /**
     * For example "a/b\\c.v" gives [a, b, c.v]; the text after the last separator becomes the
     * final segment.
     */
    private fun splitPath(path: String):Array<String>{
        val nodes = mutableListOf<String>()
        var lastNodePos = 0
        for(idx in path.indices){
            val c = path[idx]
            if((c=='/' || c=='\\') && idx> lastNodePos) {
                nodes.add(path.substring(lastNodePos, idx))
                lastNodePos = idx + 1
            }
        }
        if(path.length>lastNodePos){
            nodes.add(path.substring(lastNodePos,path.length))
        }
        return nodes.toTypedArray()
    }

    override fun recovery(decoder: Decoder) {
        val nodes = splitPath(relativePath)
        val basePath = Paths.get(cubePath).toAbsolutePath().normalize()
        var targetPath = Paths.get(cubePath)
        for (node in nodes) {
            targetPath = Paths.get(targetPath.toString(), node)
        }
        val normalizedTarget = targetPath.toAbsolutePath().normalize()
        // Rejects paths that normalize outside cubePath, e.g. "../x", or back to cubePath itself.
        // This also ensures nodes is non-empty below.
        require(normalizedTarget.startsWith(basePath) && normalizedTarget != basePath) {
            "invalid relative path: $relativePath"
        }



        var parentPathStr = Paths.get(cubePath)
        // Walks all segments but the last; mkdir makes one level only, which suffices because each
        // parent is created before its child.
        for(idx in 0..nodes.size-2){
            val node = nodes[idx]
            parentPathStr = Paths.get(parentPathStr.toString(),node)
            val parentPathFile = parentPathStr.toFile()
            if(!parentPathFile.exists()){
                parentPathFile.mkdir()
            }
        }
        val filePath = Paths.get(parentPathStr.toString(),nodes[nodes.size-1])
        writeToFile(decoder,filePath.toFile())
    }
}
