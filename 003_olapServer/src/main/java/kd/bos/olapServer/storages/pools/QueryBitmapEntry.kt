/*
 * Pool entry keyed by a dimension-member pair and holding that pair's query bitmap; dimension and
 * member read through the composite key. The secondary constructor builds the key from separate
 * dimension and member arguments.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey

class QueryBitmapEntry(key: DimensionMemberKey, queryBitmap: IQueryBitmap, transactionVersion: Long) :
        PoolEntry<DimensionMemberKey, IQueryBitmap>(key, queryBitmap, transactionVersion) {
    val dimension: Dimension
        get() = key.dimension

    val member: Member
        get() = key.member

    val queryBitmap: IQueryBitmap
        get() = value

    constructor(dimension: Dimension, member: Member, queryBitmap: IQueryBitmap, transactionVersion: Long) : this(DimensionMemberKey(dimension, member), queryBitmap, transactionVersion)
}
