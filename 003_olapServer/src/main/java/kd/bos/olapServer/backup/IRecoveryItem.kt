package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

interface IRecoveryItem{
    /**
     * 从内容流中恢复文件
     * @param decoder 提供内容的解压缩流
     */
    fun recovery(decoder: Decoder)

}
