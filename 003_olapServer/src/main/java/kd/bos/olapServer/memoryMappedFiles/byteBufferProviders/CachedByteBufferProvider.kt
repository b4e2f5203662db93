/*
 * Hands out pool-backed resources instead of named files: getOrCreate ignores the name and returns
 * a new CachedByteBufferResource over the shared pool, and exist always reports false.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.file.Files
import java.nio.file.Paths

class CachedByteBufferProvider (private val _pool: ByteBufferResourcePool): IByteBufferProvider {
    override fun getOrCreate(name: String, isReadonly: Boolean): IByteBufferResource{
        return CachedByteBufferResource(_pool)
    }
    override fun createFolder(relativePath: String) {
    }
    override fun exist(name: String): Boolean {
        return false
    }

    override fun delete(name: String) {
        // With no temp folder configured, delete does nothing.
        if (_pool.tempFolder.isNotEmpty()) {
            val file = Paths.get(_pool.tempFolder, name)
            Files.delete(file)
        }
    }
}
