/*
 * Keeps a slave's local redo log in step with the master over two sockets. start opens the log
 * file and does the handshake before the thread runs. run then loops: receive pages, and on
 * disconnect either take over as master or reconnect. A separate control thread shares the
 * volatile flags and channels with it, and it can end a receive by closing the data channel. close
 * sets closed first, so both loops treat the socket errors that follow as shutdown and not as
 * failure.
 */
package kd.bos.olapServer.replication

import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/**
 * 从节点的redo接收器
 *
 * start时连接主节点(slave.host:slave.port)并握手(协议见RedoSender), 之后本线程从数据连接接收日志页,
 * 写入本地日志文件并推进nextWritePage, 再在控制连接上回复REDO_ACK; 另一线程在控制连接上应答主节点的信号.
 * 与主节点的连接断开后每秒重连一次; 若主节点并非正常关闭(或要求本机接管)且VIP在本机, 则本机转为主节点.
 */
class RedoReceiver(
    private val conf: ReplicationConf,
    private val slaveContext: SlaveLSNContext,
    private val context: ReplicationContext,
    private val delayTimeStat: TimeStatQueue?
) : Thread("RedoReceiver") {

    /**
     * Set only by close. Both loops check it, so exceptions raised by shutdown are not logged as
     * failures.
     */
    @Volatile
    private var closed = false
    /**
     * Set by the control thread when the master announces an orderly close. It suppresses
     * disconnect warnings and stops a takeover. connect resets it.
     */
    @Volatile
    private var masterClosed = false
    /**
     * Set on SWITCH_TO_MASTER. It allows a takeover even after the master announced its close.
     */
    @Volatile
    private var switchRequested = false
    /**
     * Volatile because connect replaces both channels on the receive thread while the control
     * thread reads dataChannel in order to close it.
     */
    @Volatile
    private var controlChannel: SocketChannel? = null
    @Volatile
    private var dataChannel: SocketChannel? = null
    private var controlThread: Thread? = null
    private var file: WritedRedoFile? = null
    private val page = ReadedRedoPage()
    /**
     * Nine bytes hold a signal byte plus the 8-byte LSN of a REDO_ACK. Both threads write through
     * it under its lock, so acks and keep-alive replies never interleave on the control socket.
     */
    private val ackBuffer = ByteBuffer.allocate(9)

    init {
        isDaemon = true
    }

    /**
     * 连接失败时抛出异常; 主节点拒绝时不启动接收线程, 本节点不可用
     */
    override fun start() {
        // The file is opened before connecting because the handshake sends
        // slaveContext.nextWritePage as the starting LSN.
        file = WritedRedoFile(conf.node.redoPath, slaveContext, conf.node.redoKeepSegments)
        // I/O failures propagate to the caller. A false result means only that the master answered
        // with something other than AGREE.
        if (!connect()) {
            ReplicationManager.status = ReplicationStatus.Unavailable
            ReplicationManager.logger.error { "主节点 ${conf.slave.host}:${conf.slave.port} 拒绝本节点接入" }
            return
        }
        ReplicationManager.status = ReplicationStatus.Slave
        super.start()
    }

    /**
     * @return 主节点是否同意接入
     */
    private fun connect(): Boolean {
        val address = InetSocketAddress(conf.slave.host, conf.slave.port)
        val slaveId = conf.node.serverID.toByte()
        val control = SocketChannel.open(address)
        try {
            // 14 bytes = 1 signal byte + 1 slave id + 4 for the web port + 8 for the starting LSN,
            // plus the length of the config hash.
            val hello = ByteBuffer.allocate(14 + context.configMd5.size)
            hello.put(SignalType.CONTROL_CONNECT.code).put(slaveId).putInt(context.webPort)
                .put(context.configMd5).putLong(slaveContext.nextWritePage)
            hello.flip()
            RedoSender.writeFully(control, hello)
            control.socket().soTimeout = handshakeTimeout
            val controlInput = DataInputStream(control.socket().getInputStream())
            // Any reply other than AGREE counts as a refusal, not only DISAGREE.
            if (SignalType.byteToSignalType(controlInput.readByte()) != SignalType.AGREE) {
                control.close()
                return false
            }

            // The data connection is opened only after the master agreed. The master pairs it with
            // the control connection through the slave id.
            val data = SocketChannel.open(address)
            try {
                RedoSender.writeFully(data, ByteBuffer.wrap(byteArrayOf(SignalType.DATA_CONNECT.code, slaveId)))
                data.socket().soTimeout = handshakeTimeout
                // A bad reply throws rather than returning false, so reconnect treats it like a
                // network failure and retries.
                if (SignalType.byteToSignalType(DataInputStream(data.socket().getInputStream()).readByte()) != SignalType.START_STREAM) {
                    throw IOException("unexpected reply of ${conf.slave.host}:${conf.slave.port}")
                }
            } catch (e: Exception) {
                data.close()
                throw e
            }
            // The flags are cleared before the new channels are published, so a MASTER_CLOSE from
            // the previous session cannot affect this one.
            masterClosed = false
            switchRequested = false
            controlChannel = control
            dataChannel = data
            // The control thread starts last, because on exit it closes whatever dataChannel is
            // current.
            controlThread = Thread({ controlLoop(control) }, "RedoReceiver-control").apply {
                isDaemon = true
                start()
            }
            ReplicationManager.logger.info { "已接入主节点 ${conf.slave.host}:${conf.slave.port}, 起始LSN: ${slaveContext.nextWritePage}" }
            return true
        } catch (e: Exception) {
            control.close()
            throw e
        }
    }

    override fun run() {
        try {
            while (!closed) {
                try {
                    // This is non-null because the thread runs only after a successful connect,
                    // and it loops again only after reconnect returned true.
                    receivePages(dataChannel!!)
                } catch (e: IOException) {
                    if (closed) break
                    if (!masterClosed) ReplicationManager.logger.warn { "与主节点的连接断开: $e" }
                }
                // closeChannels also joins the control thread, so an old control thread cannot
                // later close the next connection's data channel.
                closeChannels()
                if (closed) break
                // A takeover happens when the master vanished without MASTER_CLOSE, or explicitly
                // asked for it, and this host holds the VIP. After an orderly close with no switch
                // request, the node just reconnects.
                if ((switchRequested || !masterClosed) && ReplicationManager.isVipHost()) {
                    switchToMaster()
                    break
                }
                // A false result means the master refused this node, or the receiver was closed.
                // Either way the thread ends.
                if (!reconnect()) break
            }
        } catch (e: Exception) {
            if (!closed) {
                ReplicationManager.status = ReplicationStatus.Unavailable
                ReplicationManager.logger.error(e) { "接收主节点的redo日志出错" }
            }
        } finally {
            closeChannels()
        }
    }

    private fun receivePages(channel: SocketChannel) {
        val buffer = page.buffer
        while (!closed) {
            buffer.clear()
            // A read may return only part of a page, so reading repeats until the buffer is full.
            // -1 means the master closed the stream.
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) throw IOException("end of stream")
            }
            // A page's LSN sits in its first 8 bytes.
            val pageLSN = buffer.getLong(0)
            // Pages must arrive contiguously from the handshake LSN. This is a RuntimeException
            // rather than an IOException, so a gap or a repeat is not retried.
            if (pageLSN != slaveContext.nextWritePage) {
                throw RuntimeException("收到的日志页LSN $pageLSN 与期望的LSN ${slaveContext.nextWritePage} 不一致")
            }
            // The order is write, then advance, then ack. An ack therefore covers only pages
            // already in the file, and a reconnect resumes from the next page.
            file!!.writePage(page)
            slaveContext.nextWritePage = LSNUtil.nextPageLSN(pageLSN)
            delayTimeStat?.setBegin(pageLSN)
            sendAck(pageLSN)
        }
    }

    private fun sendAck(pageLSN: Long) {
        // A null channel means the connection is being torn down, so there is no one to ack.
        val channel = controlChannel ?: return
        try {
            synchronized(ackBuffer) {
                ackBuffer.clear()
                ackBuffer.put(SignalType.REDO_ACK.code).putLong(pageLSN)
                ackBuffer.flip()
                RedoSender.writeFully(channel, ackBuffer)
            }
        } catch (e: IOException) {
            // 控制连接断开时数据连接随之关闭, 由接收循环重连
        }
    }

    private fun sendSignal(channel: SocketChannel, type: SignalType) {
        synchronized(ackBuffer) {
            ackBuffer.clear()
            ackBuffer.put(type.code)
            ackBuffer.flip()
            RedoSender.writeFully(channel, ackBuffer)
        }
    }

    /**
     * 主节点每秒发送一次心跳, 超时没有收到任何信号即视为连接断开
     */
    private fun controlLoop(channel: SocketChannel) {
        try {
            // The master sends a heartbeat every second. Five seconds of silence raises a
            // SocketTimeoutException, which is handled as a disconnect.
            channel.socket().soTimeout = keepAliveTimeout
            val input = DataInputStream(channel.socket().getInputStream())
            while (!closed) {
                when (SignalType.byteToSignalType(input.readByte())) {
                    SignalType.KEEP_ALIVE -> sendSignal(channel, SignalType.KEEP_ALIVE)
                    SignalType.MASTER_CLOSE -> {
                        masterClosed = true
                        sendSignal(channel, SignalType.MASTER_CLOSE_ACK)
                    }
                    // This only records the request. run acts on it once the data connection ends.
                    SignalType.SWITCH_TO_MASTER -> switchRequested = true
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            if (!closed && !masterClosed) ReplicationManager.logger.warn { "与主节点的控制连接断开: $e" }
        }
        // 让接收循环结束并重连
        try {
            // Closing the data channel makes the read in receivePages throw, so run decides
            // between reconnecting and taking over.
            dataChannel?.close()
        } catch (e: IOException) {
        }
    }

    private fun reconnect(): Boolean {
        while (!closed) {
            // Each attempt waits one second first, giving the master time to come back.
            Thread.sleep(1000)
            try {
                // Only IOException is retried. Other exceptions reach run and mark the node
                // unavailable.
                if (connect()) return true
                ReplicationManager.status = ReplicationStatus.Unavailable
                ReplicationManager.logger.error { "主节点 ${conf.slave.host}:${conf.slave.port} 拒绝本节点重新接入" }
                return false
            } catch (e: IOException) {
                // 主节点尚未恢复, 继续等待
            }
        }
        return false
    }

    private fun switchToMaster() {
        // The status compare-and-set lets only one takeover start, and only from the Slave status.
        if (!ReplicationManager.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Transfering)) return
        ReplicationManager.logger.warn { "主节点已断开且VIP ${conf.node.vip} 在本机, 本机转为主节点" }
        // The switch runs on its own thread, so this receiver's run can return right after
        // starting it.
        ReplicationManager.SwitchThread = Thread {
            try {
                ReplicationManager.slaveToMaster()
            } catch (e: Exception) {
                ReplicationManager.logger.error(e) { "从节点转为主节点失败" }
            }
        }.also { it.start() }
    }

    private fun closeChannels() {
        try {
            controlChannel?.close()
            dataChannel?.close()
        } catch (e: IOException) {
        }
        // The join is skipped when called from the control thread itself, which would otherwise
        // wait on itself.
        controlThread?.let { if (it !== Thread.currentThread()) it.join() }
    }

    /**
     * Closing the channels unblocks the pending read. The receive thread is joined before the file
     * is closed, so no writePage races with close.
     */
    fun close() {
        closed = true
        closeChannels()
        if (this !== Thread.currentThread() && isAlive) join()
        file?.close()
        file = null
    }

    companion object {
        /**
         * The handshake reply must arrive within 10 s, and a control signal within 5 s.
         */
        private const val handshakeTimeout = 10000
        private const val keepAliveTimeout = 5000
    }
}
