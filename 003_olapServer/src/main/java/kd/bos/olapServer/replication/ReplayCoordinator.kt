/*
 * Runs on its own daemon thread. It polls slaveContext until nextReadPage falls behind
 * nextWritePage, then reads one page at a time and routes each record. METADATA pieces are joined
 * per cube in ddlCommands, which only this thread touches; cube-level records go to that cube's
 * replayRedo queue and are handed to a pool job. The per-cube latch keeps at most one job per
 * cube, and runningJobs counts the jobs not yet finished. isError, set by this thread or by any
 * job, stops further reading.
 */
package kd.bos.olapServer.replication

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper

/**
 * 重做协调器: 按LSN顺序读取nextReadPage到nextWritePage之间的日志页, 把记录分发到各cube的重做队列,
 * 每个cube同一时刻只有一个线程用RedoReplayer重做, 不同cube并行重做.
 * 建立cube的DDL(cubeId为0)由本线程直接执行; 拆分存放的DDL合并后才分发.
 * close时等待已读出的记录全部重做完成.
 */
class ReplayCoordinator(
    private val olap: OlapWorkspace,
    private val slaveContext: SlaveLSNContext,
    private val redoPath: String,
    private val delayTimeStat: TimeStatQueue?
) : Thread("ReplayCoordinator") {

    /**
     * 重做出错后不再读取新的日志页
     */
    @Volatile
    var isError = false
        private set

    @Volatile
    private var closed = false
    /**
     * One worker per processor; daemon threads, so a pending job does not keep the JVM alive.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()) {
        Thread(it, "ReplayCoordinator-worker").apply { isDaemon = true }
    }
    /**
     * Raised before a job is submitted and lowered when it ends, even on failure; close polls it
     * down to zero.
     */
    private val runningJobs = AtomicInteger(0)

    /**
     * 尚未结束的DDL命令, 按cubeId存放
     */
    private val ddlCommands = HashMap<Int, ByteArrayOutputStream>()

    init {
        isDaemon = true
    }

    override fun run() {
        var redoFile: ReadedRedoFile? = null
        try {
            while (!closed && !isError) {
                // Nothing has been written past the read position yet, so poll again after 10 ms.
                if (slaveContext.nextReadPage >= slaveContext.nextWritePage) {
                    Thread.sleep(10)
                    continue
                }
                // 有日志页时才打开, 此前起始页所在的文件可能还不存在
                val file = redoFile ?: ReadedRedoFile(redoPath, slaveContext).also { redoFile = it }
                // Taken before next() reads the page, so the delay statistic gets the LSN of the
                // page just replayed.
                val pageLSN = slaveContext.nextReadPage
                val page = file.next()
                while (page.hasNext()) {
                    dispatch(page.next())
                }
                delayTimeStat?.setEnd(pageLSN)
            }
        } catch (e: Exception) {
            isError = true
            ReplicationManager.logger.error(e) { "重做redo日志出错, 下一页LSN: ${slaveContext.nextReadPage}" }
        } finally {
            // Null when no page was ever read, because the file is opened lazily.
            redoFile?.close()
        }
    }

    private fun dispatch(record: RedoRecord) {
        when (record.head.type) {
            RedoType.METADATA -> {
                val command = joinDDL(record) ?: return
                // cubeId 0 marks a cube-creating command; it runs here so that the cube exists
                // before any later record for it is enqueued.
                if (command.head.cubeId == 0) {
                    createCube(command)
                } else {
                    enqueue(command)
                }
            }
            RedoType.INSERT, RedoType.UPDATE -> enqueue(record)
            RedoType.CubeRecover -> {
                ReplicationManager.logger.warn {
                    "cube(${record.head.cubeId})已在主节点从备份恢复, 本节点需要同样恢复该cube"
                }
            }
        }
    }

    /**
     * @return 完整的DDL记录, 命令尚未结束时返回null
     */
    private fun joinDDL(record: RedoRecord): RedoRecord? {
        val cubeId = record.head.cubeId
        val pending = ddlCommands[cubeId]
        // A command whose first piece is also its last passes through without copying.
        if (pending == null && record.isEofCommand()) {
            return record
        }
        val bytes = pending ?: ByteArrayOutputStream().also { ddlCommands[cubeId] = it }
        // Copies head.length bytes from the start of the backing array, so a body must begin at
        // array offset 0.
        bytes.write(record.body.array(), 0, record.head.length)
        if (!record.isEofCommand()) {
            return null
        }
        ddlCommands.remove(cubeId)
        val command = bytes.toByteArray()
        // For example, pieces of 4000 and 1200 bytes give one record of length 5200, carrying the
        // tid of the last piece.
        return RedoRecord(RedoRecordHead(RedoType.METADATA, command.size, cubeId, record.head.tid), ByteBuffer.wrap(command))
    }

    private fun createCube(record: RedoRecord) {
        val command = JsonHelper.mapper.readValue(record.getDDLCommand(), MetadataCommandInfo::class.java)
        MetadataCommandExecutor(command, olap, command.name).run()
    }

    private fun enqueue(record: RedoRecord) {
        val cube = olap.getCubeWorkspaceByCubeId(record.head.cubeId)
        cube.replayRedo.recordQueue.add(record)
        schedule(cube)
    }

    private fun schedule(cube: CubeWorkspace) {
        val queue = cube.replayRedo
        // Another job holds the latch; it picks up the new record through its recheck loop.
        if (!queue.tryLatch()) {
            return
        }
        runningJobs.incrementAndGet()
        executor.execute {
            try {
                // 记录可能在最后一次取队列之后、释放锁之前加入, 所以释放后再检查一次
                do {
                    try {
                        RedoReplayer(cube, olap).executeJob(true)
                    } finally {
                        // Released even when the replay throws, so the cube is not left latched.
                        queue.unLatch()
                    }
                } while (!isError && queue.recordQueue.isNotEmpty() && queue.tryLatch())
            } catch (e: Exception) {
                isError = true
                ReplicationManager.logger.error(e) { "cube: ${cube.metadata.name}(${cube.cubeId}) 重做redo日志失败" }
            } finally {
                runningJobs.decrementAndGet()
            }
        }
    }

    fun close() {
        closed = true
        // A thread joining itself would never return, so a call from the coordinator thread skips
        // the join.
        if (this !== Thread.currentThread() && isAlive) {
            join()
        }
        while (runningJobs.get() > 0) {
            Thread.sleep(1)
        }
        executor.shutdown()
        // Waits at most 5 seconds; runningJobs has already reached zero by now.
        executor.awaitTermination(5L, TimeUnit.SECONDS)
    }
}
