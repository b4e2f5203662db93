/*
 * Fixes the file name main and extension dat that the inherited file provider logic applies to
 * decimal big-list storage.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

/**
 * Provides data to [DecimalBigListProvider]
 */
class DecimalBigListFileProvider(bufferProvider: IByteBufferProvider, rootPath: String)
    : AbstractBigListFileProvider(bufferProvider, rootPath) {

    override val fileName: String = "main"
    override val fileExt: String = "dat"
}
