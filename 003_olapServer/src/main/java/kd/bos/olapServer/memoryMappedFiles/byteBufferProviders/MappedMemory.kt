/*
 * Serves byte buffers from one off-heap block that grows by reallocation when a request ends past
 * its capacity. New and added bytes are zeroed, and every registered buffer is told to refresh
 * after the block moves. The block is freed when its last buffer unregisters or on delete, and the
 * next map then starts a new one.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

import java.lang.management.ManagementFactory

class MappedMemory(val isReadOnly: Boolean) : IMappedResource {
    @Volatile
    private var _lastDatabase: MappedMemoryDatabase? = null

    override fun map(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        require(position >= 0)
        require(size >= 0)

        val buffer: IByteBuffer

        synchronized(this) {
            val capacity = position + size
            // Example: starting empty, map(0, 100) allocates 100 zeroed bytes; map(50, 100) then
            // needs 150, so the block is reallocated to 150 and bytes 100 to 149 are zeroed.
            val database = if ((_lastDatabase == null) || (capacity > _lastDatabase!!.capacity)) {
                val pageAligned = ManagementFactory.getRuntimeMXBean().inputArguments.contains("-Dsun.nio.PageAlignDirectMemory=true")
                val pageSize = Bits.unsafe.pageSize()
                // When page-aligned direct memory is set on the command line, one extra page is
                // reserved. maxOf keeps a zero-length request from allocating 0 bytes.
                val allocSize = maxOf(1, capacity + if (pageAligned) pageSize else 0)

                if (_lastDatabase == null) {
                    val address = Bits.unsafe.allocateMemory(allocSize)
                    Bits.unsafe.setMemory(address, allocSize, 0)
                    _lastDatabase = MappedMemoryDatabase(isReadOnly, address, allocSize)
                } else {
                    val address = Bits.unsafe.reallocateMemory(_lastDatabase!!.address, allocSize)
                    Bits.unsafe.setMemory(address + _lastDatabase!!.capacity, allocSize - _lastDatabase!!.capacity, 0)
                    _lastDatabase!!.update(address, allocSize)
                }
                _lastDatabase!!
            } else {
                _lastDatabase!!
            }
            buffer = database.create(position, size, byteOrder)
        }
        return buffer
    }

    override fun delete() {
        freeMemory()
    }

    private fun freeMemory() {
        synchronized(this) {
            if (_lastDatabase != null) {
                Bits.unsafe.freeMemory(_lastDatabase!!.address)
                _lastDatabase = null
            }
        }
    }

    override fun toString(): String {
        return "Memory($capacity)"
    }

    override fun isFree(): Boolean {
        return _lastDatabase == null
    }

    val capacity: Long
        get() {
            return _lastDatabase?.capacity ?: 0
        }

    private inner class MappedMemoryDatabase(isReadOnly: Boolean, override var address: Long, override var capacity: Long) : MappedDatabase(isReadOnly) {
        private val _buffers: MutableList<AbstractByteBuffer> = mutableListOf()

        /**
         * Called after reallocation may have moved the block; each registered buffer is notified
         * through updateDatabase.
         */
        fun update(address: Long, capacity: Long) {
            this.address = address
            this.capacity = capacity

            for (buffer in _buffers)
                buffer.updateDatabase()
        }

        override fun register(byteBuffer: AbstractByteBuffer) {
            _buffers.add(byteBuffer)
        }

        /**
         * Removing the last buffer frees the block and clears _lastDatabase, under the same outer
         * lock that map holds.
         */
        override fun unRegister(byteBuffer: AbstractByteBuffer) {
            synchronized(this@MappedMemory) {
                _buffers.remove(byteBuffer)
                if (_buffers.size == 0)
                    this@MappedMemory.freeMemory()
            }
        }

        override fun force() {
        }
    }
}
