/*
 * A redo page buffer that writers fill while holding a CAS latch. reset writes the header, and
 * merge appends records. flush stamps the time, crc and length into the header and passes the page
 * to a sync callback.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class WritedRedoPage : RedoPage() {
    private var isCanWrite = AtomicBoolean(true)

    companion object {
        const val redoVersion: Byte = 0
    }

    internal fun tryLatch(): Boolean {
        // Only the caller that flips true to false gets true. Others get false until unlatch.
        return isCanWrite.compareAndSet(true, false)
    }

    internal fun unlatch() {
        isCanWrite.set(true)
    }

    internal fun merge(src: ByteBuffer): Boolean {
        // src is still in write mode, so its position is the byte count to copy.
        if (buffer.remaining() < src.position()) {
            return false
        }

        src.flip()

        buffer.put(src)
        return true
    }

    internal fun flush(sync: (RedoPage) -> Unit) {
        buffer.putLong(10, System.currentTimeMillis())

        val crc: Short = 0
        buffer.putShort(18, crc)

        val len = buffer.position().toShort()
        buffer.putShort(20, len)

        // The length is saved before position moves to capacity. sync then sees a full page, while
        // the header keeps the used length.
        buffer.position(buffer.capacity())

        sync.invoke(this)
    }

    /**
     * Header is 22 bytes: LSN at 0, version at 8, a zero byte at 9, then zeroed time (10), crc
     * (18) and length (20), which flush fills in.
     */
    internal fun reset(pageLSN: Long) {
        buffer.clear()
        buffer.putLong(pageLSN)

        buffer.put(redoVersion)
        buffer.put(0)

        buffer.putLong(0)
        buffer.putShort(0)
        buffer.putShort(0)
    }
}
