/*
 * Caches facts about one file for the resources that share it. Existence latches true once seen,
 * length is cached until cleared, and the inited flag records that initAction has run. The flag is
 * preset when the file already has content.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class FileInfo(val file: File) {
    private val inited:AtomicBoolean = AtomicBoolean()
    @Volatile
    private var _lengthCache:Long = -1
    @Volatile
    private var _fileExists = false
    init {
        if (length > 0)
            inited.set(true)
    }

    fun exists(): Boolean {
        if (_fileExists) return true
        val result = file.exists()
        if (result) {
            //注意存在数据不可逆，要么都没有，要么全部存在，首次获取到时则确定存在
            _fileExists = true
            return true
        }
        return false
    }

    val length: Long
        get() {
            if (!exists()) return 0

            var len = _lengthCache
            // -1 marks an empty cache, so a zero-length file still caches 0.
            if (len < 0) {
                len = file.length()
                _lengthCache = len
            }

            return len
        }

    val isInited: Boolean
        get() = inited.get()

    fun init(initAction: (IByteBuffer) -> Unit, buffer: IByteBuffer) {
        if (inited.get())
            return
        // Double-checked lock: the fast path skips locking once inited, and the inner check runs
        // initAction at most once across threads.
        synchronized(this)
        {
            if (!inited.get()) {
                _fileExists = true
                initAction(buffer)
                // Writes through the buffer may change the file's length, so the cached value is
                // dropped.
                clearLengthCache()
                inited.set(true)
            }
        }
    }

    fun clearLengthCache() {
        _lengthCache = -1
    }
}
