/*
 * Maps file names under a base folder to cached pairs of writable and read-only ByteBufferResource
 * objects that share one FileInfo. Entries are keyed by the upper-cased name, so names differing
 * only in case share a pair. exist and delete consult the concurrent map before touching the disk.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer.tools.FileTools

class DefaultByteBufferProvider(val path: String) :IByteBufferProvider{
    private val _resources = ConcurrentHashMap<String, ResourcePair>()
    override fun createFolder(relativePath: String){
        val p = if(relativePath.isEmpty()) path else Paths.get(path, relativePath).toString()
        FileTools.autoMakeDir(p)
    }

    private class ResourcePair(val Write: ByteBufferResource, val Readonly: ByteBufferResource)

    override fun getOrCreate(name: String, isReadonly: Boolean): IByteBufferResource {

        var key = getResKey(name)
        /**
         * On a miss two threads may both build a pair; putIfAbsent keeps the first one stored and
         * discards the other, so all callers share one FileInfo.
         */
        val o = _resources[key] ?: {
            val file = Paths.get(path, name).toString()

            val fileInfo = FileInfo(File(file))
            val pair = ResourcePair(ByteBufferResource(fileInfo, false), ByteBufferResource(fileInfo, true))
            _resources.putIfAbsent(key, pair) ?: pair
        }.invoke()
        return if (isReadonly) o.Readonly else o.Write
    }

    override fun exist(name: String): Boolean {
        var key = getResKey(name)
        var res:ResourcePair? = _resources[key]
        if(res != null)
            // A cached pair answers through FileInfo, which remembers existence once seen.
            return res.Write.exists()
        var fileName = Paths.get(path, name)
        return Files.exists(fileName)
    }


    override fun delete(name: String) {
        var key = getResKey(name)
        // Removing the entry first makes a later getOrCreate build a fresh FileInfo; Files.delete
        // throws if the file is absent.
        _resources.remove(key)
        var fileName = Paths.get(path, name)
        Files.delete(fileName)
    }
    private fun getResKey(name: String):String{
        return name.uppercase(Locale.getDefault())
    }
}
