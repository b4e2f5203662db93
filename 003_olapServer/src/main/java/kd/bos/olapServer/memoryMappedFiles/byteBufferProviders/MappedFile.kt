/*
 * Maps a file into memory and hands out byte buffers over ranges of it, growing the mapping on
 * demand. map reuses the newest mapping when the range fits and it is still open; otherwise it
 * maps a larger one from offset 0 and appends it. Older mappings stay listed until their last
 * buffer unregisters, which unmaps and removes them. The _databases lock guards the list and the
 * file handle, and each mapping's own lock guards its buffer count.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res

class MappedFile(val filePath: String, val isReadOnly: Boolean) : IMappedResource, Closeable {
    init {
        if (!Bits.unaligned)
            throw NotSupportedException()
    }

    private var _accessFile: RandomAccessFile? = null
    /**
     * Live mappings, oldest first; map only ever reuses the last one.
     */
    private val _databases = mutableListOf<MappedFileDatabase>()

    @Volatile
    private var _maxMappedCapacity: Long = 0

    override fun map(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        require(position >= 0)
        require(size >= 0)

        synchronized(_databases) {
            val lastItem = if (_databases.isEmpty()) null else _databases[_databases.lastIndex]
            val capacity = position + size
            // Example: if the newest capacity is 8192, map(4000, 1000) needs 5000 bytes and reuses
            // it, while map(8000, 500) needs 8500 and forces a new mapping.
            if (lastItem != null && capacity <= lastItem.capacity) {
                // Checking isClosed and creating the buffer under the mapping's lock stops
                // unRegister, which takes the same lock, from closing it in between. A closed
                // mapping falls through to a new one.
                val buffer = synchronized(lastItem) {
                    if (!lastItem.isClosed)
                        lastItem.create(position, size, byteOrder)
                    else
                        null
                }
                if (buffer != null)
                    return buffer
            }

            val mappedDB = try {
                mapCore(position + size)
            } catch (e: Throwable) {
                if (_databases.isEmpty()) {
                    _accessFile?.close()
                    _accessFile = null
                }
                throw e
            }
            _databases.add(mappedDB)

            return mappedDB.create(position, size, byteOrder)
        }
    }

    private fun mapCore(size: Long): MappedFileDatabase {
        require(size >= 0)

        val accMode = if (isReadOnly) "r" else "rw"
        // One file handle serves all mappings and is closed when the last database unloads,
        // or when the first mapping fails.
        val backingFile = _accessFile ?: RandomAccessFile(filePath, accMode).also { _accessFile = it }
        val fileLength = backingFile.length()
        val mode: Int
        val capacity: Long

        // Read-only mappings never grow the file: they always map its whole current length and
        // fail if the range ends past it.
        if (isReadOnly) {
            if (size > fileLength)
                throw Res.getNotSupportedException(Res.MappedFileException_1, filePath, size, fileLength)
            mode = MapMode.READ_ONLY.value
            capacity = fileLength
        } else {
            mode = MapMode.READ_WRITE.value
            // Writable mappings extend the file to the rounded size when it is shorter, and never
            // shrink it.
            val roundTo4096 = Bits.roundTo4096(size)
            capacity = maxOf(roundTo4096, fileLength)

            if (capacity > fileLength)
                backingFile.setLength(capacity)
        }

        // Written under the _databases lock, and volatile so that maxMappedCapacity can read it
        // without locking.
        _maxMappedCapacity = maxOf(capacity, _maxMappedCapacity)

        // The mapping starts at file offset 0, so buffer positions are offsets from the start of
        // the file.
        val address = Bits.mapMethod.invoke(backingFile.channel, mode, 0, capacity, false) as Long
        return MappedFileDatabase(isReadOnly, address, capacity, backingFile.channel)
    }

    override fun toString(): String {
        return "filePath: $filePath"
    }

    private enum class MapMode(val value: Int) {
        READ_ONLY(0),
        READ_WRITE(1),
        PRIVATE(2);
    }

    private fun unloadDatabase(database: MappedFileDatabase) {
        synchronized(_databases) {
            _databases.remove(database)
            if (_databases.isEmpty()) {
                _accessFile?.close()
                _accessFile = null
            }
        }
    }

    private inner class MappedFileDatabase(isReadOnly: Boolean,
                                           override val address: Long,
                                           override val capacity: Long,
                                           private val fileChannel: FileChannel) : MappedDatabase(isReadOnly) {

        @Volatile
        private var _bufferCounter: Int = 0

        @Volatile
        private var _isClosed: Boolean = false
        val isClosed: Boolean
            get() = _isClosed

        override fun register(byteBuffer: AbstractByteBuffer) {
            synchronized(this) {
                require(!isClosed)
                _bufferCounter++
            }
        }

        /**
         * Closing is decided under this lock but done outside it. unloadDatabase takes the
         * _databases lock, while map takes _databases before this one, so holding both here in the
         * opposite order could deadlock.
         */
        override fun unRegister(byteBuffer: AbstractByteBuffer) {
            val needClose: Boolean
            synchronized(this) {
                _bufferCounter--
                needClose = (_bufferCounter == 0) && !_isClosed
                if (needClose)
                    _isClosed = true
            }

            if (needClose)
                closeDatabase()
        }

        private fun closeDatabase() {
            Bits.unmapMethod.invoke(null, address, capacity)
            this@MappedFile.unloadDatabase(this)
        }

        override fun force() {
            fileChannel.force(false)
        }
    }

    val maxMappedCapacity: Long
        get() = _maxMappedCapacity

    override fun delete() {
        File(filePath).delete()
    }

    override fun close() {
        _accessFile?.close()
    }

    /**
     * True before the first map, and again after the last mapping unloads or a first mapping
     * fails.
     */
    override fun isFree(): Boolean {
        return _accessFile == null
    }
}
