/*
 * Gathers log records into an in-memory page and passes each finished page to the sync callback.
 * Writers call tryMerge under the page latch. When a merge is refused, the page is flushed, reset
 * to the next page LSN, and the shared MasterLSNContext moves forward. forceSync and close push
 * out a partly filled page the same way.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.nio.ByteBuffer

/**
 * 日志内存缓存
 * @param masterLSNContext lsn上下文
 * @param sync 同步方式
 */
class RedoBuffer(private val masterLSNContext: MasterLSNContext, private val sync: (RedoPage) -> Unit) :
        Closeable {
    private val pages: Array<WritedRedoPage> = Array(pageCount) { WritedRedoPage() }
    @Volatile
    private var activeIndex = 0

    companion object {
        private const val pageCount: Int = 2
    }

    init {
        // 初始化的时候读取lsn上下文, 这时lsn下文肯定处在页头
        pages[activeIndex].reset(masterLSNContext.currentPage)
    }

    /**
     * Flush must run before reset, or the pending bytes would be cleared before they are sent.
     */
    private fun switchPage(){
        pages[activeIndex].flush(sync)
        val newPageLSN = LSNUtil.nextPageLSN(masterLSNContext.currentPage)
        pages[activeIndex].reset(newPageLSN)
        masterLSNContext.currentPage = newPageLSN
    }

    /**
     * 尝试合并记录
     *
     * @param src 源字节
     * @return 返回合并后的LSN, 为-1时表示合并失败
     */
    internal fun tryMerge(src: ByteBuffer): Long {
        //如果尝试锁定该页
        if (pages[activeIndex].tryLatch()) {
            if(!pages[activeIndex].merge(src)) {
                switchPage()
                pages[activeIndex].merge(src)
            }
            // Read before unlatching, so the returned LSN is that of the page that took the
            // record.
            val mergePage = masterLSNContext.currentPage
            pages[activeIndex].unlatch()
            return mergePage
        }
        // -1 means another caller held the latch and nothing was written; the caller decides
        // whether to retry.
        return -1
    }

    /**
     *强制同步出当前页
     *
     * @param syncPoint 同步点, 仅当当前页仍为该同步点时才切换页
     */
    internal fun forceSync(syncPoint: Long) {
        if(syncPoint != masterLSNContext.currentPage) {
            return
        }
        // Spins until the latch is won; the early return above skips this when the page has
        // already moved on.
        while (true) {
            if (pages[activeIndex].tryLatch()) {
                // Checked again under the latch, since another writer may switch the page between
                // the two checks.
                if(syncPoint == masterLSNContext.currentPage) {
                    switchPage()
                }
                pages[activeIndex].unlatch()
                break
            }
        }
    }

    override fun close() {
        // A page holding only its 22-byte head has no records, so it is not flushed.
        if(pages[activeIndex].size > RedoPage.pageHeadSize){
            switchPage()
        }
        return
    }
}
