/*
 * Names this list's container files index.yxw, index1.yxw, index2.yxw and so on, under the root
 * path.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

class BigCanSetListFileProvider(bufferProvider: IByteBufferProvider, rootPath:String)
    : AbstractBigListFileProvider(bufferProvider, rootPath) {
    override val fileName: String
        get() = "index";

    override val fileExt: String
        get() = "yxw";

}
