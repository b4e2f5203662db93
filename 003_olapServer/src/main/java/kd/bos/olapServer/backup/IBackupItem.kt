/*
 * Contract for one entry in a backup. Per its comments, init registers work before the parallel
 * compression starts, writeManifest and writeContent emit metadata and compressed data, and close
 * cleans up after all phases.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream
import kd.bos.olapServer.storages.selectors.SelectorContext

interface IBackupItem{

    /**
     * return 需要输出几个压缩文件
     */
    val fileCount : Int

    /**
     * 检查文件信息和记录文件清单，正式并行压缩前需要执行好检查
     */
    fun init(parallelTasks:MutableList<() -> Unit>)

    /**
     * 对配置进行检查，检查出不合法的错误
     * @param context 包含了backup的配置信息
     */
    fun check(context: SelectorContext)

    /**
     * @param stream 提供Manifest元数据和内容的输出流
     */
    fun writeManifest(stream: DataOutputStream)
    /**
     * @param stream 提供Manifest元数据和内容的输出流
     */
    fun writeContent(encoder: Encoder,stream: DataOutputStream)

    /**
     * 收尾，例如需要清理一些Backup的临时数据或者文件，Backup的所有阶段完成后调用
     */
    fun close()
}
