/*
 * Holds the master's state for one connected slave: control and data channels, selection key, ACK
 * tracking, LSN range and 1024-byte read and send buffers.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicBoolean

class SlaveNode(val controlChannel:SocketChannel) {
    var slaveId:Byte = 0
    var isAsync:Boolean = true
    var dataChannel:SocketChannel? = null
    var key: SelectionKey? = null
    val ip:String = this.controlChannel.socket().inetAddress.hostAddress
    var webPort:Int = 0
    var asyThread:Thread? = null
    var lastAckTime:Long = 0
    var timeOutCount:Int = 0
    var lastAck:Long = 0
    var startLSN:Long = 0
    var stopLSN:Long = 0

    @Volatile
    var ready:Boolean = false
    val readBuffer:ByteBuffer = ByteBuffer.allocate(bufferSize)
    val sendBuffer:ByteBuffer = ByteBuffer.allocate(bufferSize)
    private val isUsing = AtomicBoolean(false)

    /**
     * Spins on a compare-and-set until it takes the flag; it is not reentrant, so each latch must
     * be followed by unlatch before the next latch.
     */
    fun latch() {
        while (!isUsing.compareAndSet(false, true));
    }

    fun unlatch() {
        isUsing.set(false)
    }

    fun close() {
        // Clears ready first, then waits for the async thread before cancelling the key and
        // closing both channels.
        ready = false
        if (isAsync) {
            asyThread?.join()
        }
        if (key != null) key!!.cancel()
        dataChannel?.close()
        controlChannel.close()
    }

    override fun toString(): String {
        return "" + slaveId + " > " + ip + ':' + webPort
    }

    companion object {
        private val bufferSize:Int = 1024
    }
}
