package kd.bos.olapServer.query.match

import kd.bos.olapServer.query.models.DimensionFilter

/**
 * 维度的筛选节点
 */
class DimensionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter: DimensionFilter)
    : FilterBitmapNode(bitmap)
