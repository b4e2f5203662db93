/*
 * Streams redo log pages from this master to its slaves and tracks how far the sync slaves have
 * confirmed them. One selector thread accepts connections, reads acks and heartbeats, ticks every
 * second, and is the one place nodes are registered and dropped. Handshake threads, per-slave
 * async threads and the log-writing thread hand work to it through queues plus selector.wakeup.
 * Per node, a latch keeps file transfer and direct sync sends from interleaving on the data
 * channel. lastACKLSN is recomputed after each sent page, ack and drop.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 主节点的redo发送器
 *
 * 主节点在bindPort上监听, 每个从节点建立两条连接:
 * 控制连接: 从节点发送 CONTROL_CONNECT, slaveId(1B), webPort(4B), configMd5(16B), 起始LSN(8B),
 *          主节点回复 AGREE 或 DISAGREE; 之后从节点发送 REDO_ACK(后跟8B的页LSN)、KEEP_ALIVE 和 MASTER_CLOSE_ACK,
 *          主节点发送 KEEP_ALIVE、MASTER_CLOSE 和 SWITCH_TO_MASTER
 * 数据连接: 从节点发送 DATA_CONNECT, slaveId(1B), 主节点回复 START_STREAM, 之后是从起始LSN开始的连续8K日志页
 *
 * 从节点先以异步方式从日志文件追赶(TransferredRedoFile); synSlavesID中的从节点追上后改由sync直接发送每一页,
 * 这些同步从节点确认的最小页LSN即lastACKLSN, 没有同步从节点时已发出的页即视为已确认
 */
class RedoSender(
    private val conf: ReplicationConf,
    private val masterLSNContext: MasterLSNContext,
    private val context: ReplicationContext,
    private val ackTimeStat: TimeStatQueue?
) : Closeable {

    /**
     * Copy-on-write, so sync, tick and close can iterate while handshake threads add nodes and the
     * selector thread removes them.
     */
    private val nodes = CopyOnWriteArrayList<SlaveNode>()
    /**
     * Control channels are registered only on the selector thread. Handshake threads queue the
     * node and wake the selector instead.
     */
    private val pendingRegisters = ConcurrentLinkedQueue<SlaveNode>()
    /**
     * Filled by lostNode from sender threads. The selector thread does the actual dropNode.
     */
    private val droppedNodes = ConcurrentLinkedQueue<SlaveNode>()
    /**
     * Slaves that answered MASTER_CLOSE. close waits on this set.
     */
    private val closeAcked = ConcurrentHashMap.newKeySet<SlaveNode>()
    private var selector: Selector? = null
    private var serverChannel: ServerSocketChannel? = null
    private var selectThread: Thread? = null
    @Volatile
    private var closed = false
    /**
     * checkVip steps down only if this host held the VIP when the sender started.
     */
    private var hadVip = false
    /**
     * switching makes the step-down happen once. lastTick limits tick to once a second.
     */
    private var switching = false
    private var lastTick = 0L

    val readySlaves: List<String>
        get() = nodes.filter { it.ready }.map { it.toString() }

    fun start() {
        val sel = Selector.open()
        val server = ServerSocketChannel.open()
        try {
            // Lets the port be bound again right after a previous listener closed.
            server.setOption(StandardSocketOptions.SO_REUSEADDR, true)
            server.bind(InetSocketAddress(conf.master.bindPort))
            server.configureBlocking(false)
            server.register(sel, SelectionKey.OP_ACCEPT)
        } catch (e: Exception) {
            server.close()
            sel.close()
            throw e
        }
        selector = sel
        serverChannel = server
        hadVip = ReplicationManager.isVipHost()
        selectThread = Thread({ selectLoop(sel) }, "RedoSender").apply {
            isDaemon = true
            start()
        }
        ReplicationManager.logger.info { "主节点在端口 ${conf.master.bindPort} 等待从节点接入" }
    }

    /**
     * 日志页写盘前调用: 向已追上的同步从节点直接发送该页
     */
    fun sync(page: RedoPage) {
        val pageLSN = page.pageLSN
        // The timing starts here and ends in onAck for the same LSN.
        ackTimeStat?.setBegin(pageLSN)
        for (node in nodes) {
            if (!node.ready) continue
            // The latch excludes transferLoop for this node, so file pages and direct pages never
            // interleave on its data channel.
            node.latch()
            try {
                // 异步发送已到达该页时转为同步发送, 异步线程随即退出
                if (node.isAsync && node.stopLSN == pageLSN && isSyncSlave(node)) {
                    node.isAsync = false
                }
                if (!node.isAsync) {
                    // duplicate leaves page.buffer's own position and limit alone. clear makes the
                    // whole page go out from offset 0.
                    val buffer = page.buffer.duplicate()
                    buffer.clear()
                    writeFully(node.dataChannel!!, buffer)
                    node.stopLSN = LSNUtil.nextPageLSN(pageLSN)
                }
            } catch (e: IOException) {
                lostNode(node, e)
            } finally {
                node.unlatch()
            }
        }
        // This runs even when no slave received the page. Without required slaves, lastACKLSN
        // simply advances to this page.
        updateAckLSN(pageLSN)
    }

    private fun isSyncSlave(node: SlaveNode) = conf.master.synSlavesID.contains(node.slaveId)

    private fun isRequired(node: SlaveNode) = node.ready && !node.isAsync && isSyncSlave(node)

    /**
     * @param sentPage 已发出的最后一页, 没有需要等待的同步从节点时作为确认点
     */
    @Synchronized
    private fun updateAckLSN(sentPage: Long) {
        val required = nodes.filter { isRequired(it) }
        masterLSNContext.lastACKLSN = if (required.isEmpty())
            maxOf(masterLSNContext.lastACKLSN, sentPage)
        else
            required.minOf { it.lastAck }
    }

    private fun selectLoop(sel: Selector) {
        while (!closed) {
            try {
                // The one-second timeout lets queued drops and tick run even when no traffic
                // arrives.
                sel.select(1000)
                registerPending(sel)
                val keys = sel.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A key left in the selected set would be reported again on the next select.
                    keys.remove()
                    if (!key.isValid) continue
                    if (key.isAcceptable) {
                        accept()
                    } else if (key.isReadable) {
                        readControl(key.attachment() as SlaveNode)
                    }
                }
                while (true) {
                    dropNode(droppedNodes.poll() ?: break)
                }
                tick()
            } catch (e: Exception) {
                // Errors are logged, and the loop keeps serving the other slaves.
                if (!closed) ReplicationManager.logger.error(e) { "主节点处理从节点连接出错" }
            }
        }
    }

    private fun accept() {
        val channel = serverChannel!!.accept() ?: return
        // 握手在单独的线程中以阻塞方式读取, 不拖住选择线程
        Thread({ handshake(channel) }, "RedoSender-handshake").apply {
            isDaemon = true
            start()
        }
    }

    private fun handshake(channel: SocketChannel) {
        try {
            channel.socket().soTimeout = handshakeTimeout
            val input = DataInputStream(channel.socket().getInputStream())
            val signal = SignalType.byteToSignalType(input.readByte())
            // Both connection types send the slave id right after the signal byte.
            val slaveId = input.readByte()
            when (signal) {
                SignalType.CONTROL_CONNECT -> controlConnect(channel, input, slaveId)
                SignalType.DATA_CONNECT -> dataConnect(channel, slaveId)
                else -> channel.close()
            }
        } catch (e: Exception) {
            ReplicationManager.logger.warn { "从节点 ${channel.socket().inetAddress?.hostAddress} 接入失败: $e" }
            channel.close()
        }
    }

    private fun controlConnect(channel: SocketChannel, input: DataInputStream, slaveId: Byte) {
        val webPort = input.readInt()
        val configMd5 = ByteArray(16)
        input.readFully(configMd5)
        val startLSN = input.readLong()

        val refused = checkSlave(configMd5, startLSN)
        if (refused != null) {
            writeFully(channel, ByteBuffer.wrap(byteArrayOf(SignalType.DISAGREE.code)))
            channel.close()
            ReplicationManager.logger.warn { "拒绝从节点 $slaveId(${channel.socket().inetAddress.hostAddress}) 接入: $refused" }
            return
        }

        val node = SlaveNode(channel)
        node.slaveId = slaveId
        node.webPort = webPort
        node.startLSN = startLSN
        node.stopLSN = startLSN
        // The slave holds nothing from startLSN yet, so its ack point starts one page earlier.
        node.lastAck = LSNUtil.prePageLSN(startLSN)
        node.lastAckTime = System.currentTimeMillis()
        // 同一从节点重新接入时, 替换掉尚未发现断开的旧连接
        nodes.filter { it.slaveId == slaveId }.forEach { dropNode(it) }
        nodes.add(node)
        // AGREE is written while the channel is still blocking. Non-blocking mode is needed for
        // selector registration, which is left to the selector thread because register waits on a
        // select in progress.
        writeFully(channel, ByteBuffer.wrap(byteArrayOf(SignalType.AGREE.code)))
        channel.configureBlocking(false)
        pendingRegisters.add(node)
        selector?.wakeup()
    }

    /**
     * @return 拒绝接入的原因, 为null时表示同意
     */
    private fun checkSlave(configMd5: ByteArray, startLSN: Long): String? {
        if (!configMd5.contentEquals(context.configMd5)) {
            return "配置与主节点不一致"
        }
        if (!conf.master.enableWriteDisk) {
            // 不写盘时只能从当前编辑页开始同步发送
            return if (startLSN == masterLSNContext.currentPage) null
            else "主节点不写日志文件, 从节点须从LSN ${masterLSNContext.currentPage}开始接收"
        }
        // The slave claims pages the master has not written yet.
        if (startLSN > masterLSNContext.nextWritePage) {
            return "从节点LSN $startLSN 超过主节点已写盘的LSN ${masterLSNContext.nextWritePage}"
        }
        // startLSN == nextWritePage needs no file, since transferLoop waits for that page to be
        // written.
        if (startLSN < masterLSNContext.nextWritePage &&
            !Paths.get(conf.node.redoPath, LSNUtil.getFileName(LSNUtil.fileLSN(startLSN))).toFile().exists()) {
            return "LSN $startLSN 所在的日志文件已清理, 从节点需要重新全量恢复"
        }
        return null
    }

    private fun dataConnect(channel: SocketChannel, slaveId: Byte) {
        // Only a control-connected node with no data channel yet can be paired. An unknown or
        // duplicate data connection is closed.
        val node = nodes.firstOrNull { it.slaveId == slaveId && it.dataChannel == null }
        if (node == null) {
            channel.close()
            return
        }
        // 0 removes the handshake timeout.
        channel.socket().soTimeout = 0
        node.dataChannel = channel
        writeFully(channel, ByteBuffer.wrap(byteArrayOf(SignalType.START_STREAM.code)))
        // 不写盘时没有可追赶的日志文件, 直接同步发送
        node.isAsync = conf.master.enableWriteDisk
        if (node.isAsync) {
            node.asyThread = Thread({ transferLoop(node) }, "RedoSender-${node.slaveId}").apply { isDaemon = true }
        }
        // ready is set only after dataChannel and isAsync, so sync never sees a half-built node.
        // The async thread starts after it, because its loop runs only while ready.
        node.ready = true
        node.asyThread?.start()
        ReplicationManager.logger.info { "从节点 $node 已接入, 起始LSN: ${node.startLSN}" }
    }

    /**
     * 异步线程: 把日志文件中startLSN之后已写盘的页发送给从节点, 直到该节点转为同步发送或断开
     */
    private fun transferLoop(node: SlaveNode) {
        try {
            // startLSN所在的文件可能还没有写入
            while (node.ready && node.isAsync && masterLSNContext.nextWritePage <= node.startLSN) {
                Thread.sleep(1)
            }
            if (!node.ready || !node.isAsync) return
            // use closes the file on every exit path.
            TransferredRedoFile(node.startLSN, conf.node.redoPath, masterLSNContext).use { file ->
                while (node.ready) {
                    node.latch()
                    val sent = try {
                        // sync has taken over this node. The break still passes through the
                        // finally that unlatches.
                        if (!node.isAsync) break
                        // stopLSN tracks the file's next transfer point, so sync can spot the
                        // hand-over page.
                        file.transferTo(node.dataChannel!!).also { node.stopLSN = file.nextTransferPoint }
                    } finally {
                        node.unlatch()
                    }
                    // Nothing new was written to the file yet, so it polls again after 1 ms.
                    if (!sent) Thread.sleep(1)
                }
            }
        } catch (e: Exception) {
            lostNode(node, e)
        }
    }

    /**
     * 发送线程和写线程发现连接断开时调用, 由选择线程关闭该节点
     */
    private fun lostNode(node: SlaveNode, e: Exception) {
        // Only the first failure queues the node. Clearing ready also stops sync and transferLoop
        // from using it. During close, close drops nodes itself.
        if (node.ready && !closed) {
            node.ready = false
            ReplicationManager.logger.warn { "向从节点 $node 发送日志失败: $e" }
            droppedNodes.add(node)
            selector?.wakeup()
        }
    }

    private fun registerPending(sel: Selector) {
        while (true) {
            val node = pendingRegisters.poll() ?: break
            // The node may have been replaced or dropped while it waited in the queue.
            if (!nodes.contains(node)) continue
            try {
                node.key = node.controlChannel.register(sel, SelectionKey.OP_READ, node)
            } catch (e: IOException) {
                dropNode(node)
            }
        }
    }

    private fun readControl(node: SlaveNode) {
        val buffer = node.readBuffer
        val count = try {
            node.controlChannel.read(buffer)
        } catch (e: IOException) {
            -1
        }
        if (count < 0) {
            dropNode(node)
            return
        }
        buffer.flip()
        while (buffer.hasRemaining()) {
            // The signal byte is peeked, not consumed. A REDO_ACK needs 9 bytes, and if fewer have
            // arrived, compact keeps them for the next read.
            when (SignalType.byteToSignalType(buffer.get(buffer.position()))) {
                SignalType.REDO_ACK -> {
                    if (buffer.remaining() < 9) break
                    buffer.get()
                    onAck(node, buffer.long)
                }
                SignalType.MASTER_CLOSE_ACK -> {
                    buffer.get()
                    closeAcked.add(node)
                }
                else -> {
                    // KEEP_ALIVE
                    buffer.get()
                    node.lastAckTime = System.currentTimeMillis()
                }
            }
        }
        buffer.compact()
    }

    private fun onAck(node: SlaveNode, lsn: Long) {
        node.lastAck = lsn
        node.lastAckTime = System.currentTimeMillis()
        node.timeOutCount = 0
        ackTimeStat?.setEnd(lsn)
        // The page before the current edit page counts as sent. That value is used only when no
        // required slave remains.
        updateAckLSN(LSNUtil.prePageLSN(masterLSNContext.currentPage))
    }

    /**
     * 每秒一次: 发送心跳, 关闭长时间没有回应的从节点, 检查VIP是否已离开本机
     */
    private fun tick() {
        val now = System.currentTimeMillis()
        if (now - lastTick < 1000) return
        lastTick = now
        for (node in nodes) {
            if (!node.ready) continue
            // Each tick more than 3 s after the last signal adds one to timeOutCount, and the
            // fourth such tick in a row drops the node, so a slave survives roughly 7 s of
            // silence.
            if (now - node.lastAckTime <= keepAliveTimeout) {
                node.timeOutCount = 0
            } else if (++node.timeOutCount > maxTimeOutCount) {
                ReplicationManager.logger.warn { "从节点 $node 超时没有回应" }
                dropNode(node)
                continue
            }
            // Heartbeats still go to slaves that are late but not yet dropped.
            try {
                sendSignal(node, SignalType.KEEP_ALIVE)
            } catch (e: IOException) {
                dropNode(node)
            }
        }
        checkVip()
    }

    /**
     * VIP从本机漂走时, 通知从节点接管并把本机转为从节点
     */
    private fun checkVip() {
        if (!hadVip || switching || ReplicationManager.isVipHost() || !ReplicationManager.canSwitch()) return
        switching = true
        ReplicationManager.logger.warn { "VIP ${conf.node.vip} 已不在本机, 主节点转为从节点" }
        for (node in nodes) {
            if (node.ready) {
                try {
                    // Slaves only record this request. They take over once their connection ends
                    // and the VIP is on their host.
                    sendSignal(node, SignalType.SWITCH_TO_MASTER)
                } catch (e: IOException) {
                }
            }
        }
        ReplicationManager.SwitchThread = Thread {
            try {
                ReplicationManager.masterToSlave()
            } catch (e: Exception) {
                ReplicationManager.logger.error(e) { "主节点转为从节点失败" }
            }
        }.also { it.start() }
    }

    private fun dropNode(node: SlaveNode) {
        // remove fails for a node that is already gone, so repeated drops from different paths do
        // nothing.
        if (!nodes.remove(node)) return
        node.ready = false
        try {
            // 先关闭数据连接, 使阻塞在发送上的异步线程退出
            node.dataChannel?.close()
            node.close()
        } catch (e: Exception) {
        }
        closeAcked.remove(node)
        // Dropping a required slave can raise lastACKLSN, since the minimum is taken over fewer
        // nodes.
        updateAckLSN(LSNUtil.prePageLSN(masterLSNContext.currentPage))
        ReplicationManager.logger.info { "从节点 $node 已断开" }
    }

    private fun sendSignal(node: SlaveNode, type: SignalType) {
        // The per-node lock stops tick, checkVip and close from interleaving signals on one
        // control channel.
        synchronized(node.sendBuffer) {
            val buffer = node.sendBuffer
            buffer.clear()
            buffer.put(type.code)
            buffer.flip()
            writeFully(node.controlChannel, buffer)
        }
    }

    /**
     * 关闭前等待异步从节点取走已写盘的日志, 再通知各从节点主节点关闭
     */
    override fun close() {
        if (closed) return
        // Async slaves get up to 3 s to fetch every page already written to disk.
        var deadline = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < deadline &&
            nodes.any { it.ready && it.isAsync && it.stopLSN < masterLSNContext.nextWritePage }) {
            Thread.sleep(10)
        }
        for (node in nodes) {
            if (node.ready) {
                try {
                    sendSignal(node, SignalType.MASTER_CLOSE)
                } catch (e: IOException) {
                }
            }
        }
        // Up to 1 s for MASTER_CLOSE_ACK, so slaves mark the close as orderly and do not take
        // over.
        deadline = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < deadline && nodes.any { it.ready && !closeAcked.contains(it) }) {
            Thread.sleep(10)
        }
        // closed is set only after the signals go out. From then on, lostNode ignores failures and
        // the selector loop exits.
        closed = true
        selector?.wakeup()
        selectThread?.join()
        for (node in nodes) {
            dropNode(node)
        }
        serverChannel?.close()
        selector?.close()
    }

    companion object {
        private const val handshakeTimeout = 10000
        private const val keepAliveTimeout = 3000L
        private const val maxTimeOutCount = 3

        /**
         * Control channels are non-blocking after the handshake, so write can return 0 while the
         * socket buffer is full. The loop sleeps 1 ms and retries until the buffer is drained.
         */
        internal fun writeFully(channel: SocketChannel, buffer: ByteBuffer) {
            while (buffer.hasRemaining()) {
                if (channel.write(buffer) == 0) Thread.sleep(1)
            }
        }
    }
}
