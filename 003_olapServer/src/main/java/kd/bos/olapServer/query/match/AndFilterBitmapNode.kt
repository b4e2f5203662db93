package kd.bos.olapServer.query.match

/**
 * 过滤器，这个过滤器以And的方式连接所有结果
 * [维度A] and [维度B]
 */
class AndFilterBitmapNode(bitmap: AbstractMatchBitmap)
    : FilterBitmapNode(bitmap)
