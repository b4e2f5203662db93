/*
 * Lets several backup items act as a single IBackupItem, holding no state but the child list;
 * callers drive it through the same phase calls as any single item.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * 由多个备份项组成的备份项, 各阶段按注册顺序依次交给每个子项
 */
open class DistributedBackup<T : IBackupItem> : IBackupItem {
    private val _items = ArrayList<T>()

    /**
     * Duplicates are not checked, so an item registered twice is handled twice in every phase.
     */
    fun registerProxy(item: T) {
        _items.add(item)
    }

    /**
     * 子项可能在init中才注册自己的文件, 所以每次都重新合计
     */
    override val fileCount: Int
        get() = _items.sumOf { it.fileCount }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        _items.forEach { it.init(parallelTasks) }
    }

    override fun check(context: SelectorContext) {
        _items.forEach { it.check(context) }
    }

    override fun writeManifest(stream: DataOutputStream) {
        _items.forEach { it.writeManifest(stream) }
    }

    /**
     * Runs in the same child order as writeManifest, so each child's content comes where its
     * manifest entries place it.
     */
    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        _items.forEach { it.writeContent(encoder, stream) }
    }

    override fun close() {
        _items.forEach { it.close() }
    }
}
