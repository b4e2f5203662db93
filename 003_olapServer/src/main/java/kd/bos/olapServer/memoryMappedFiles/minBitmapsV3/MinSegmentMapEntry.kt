/*
 * Hash map entry that pairs a member/segment key with its segment info. The next link defaults to
 * -1.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.HashMapEntry

internal class MinSegmentMapEntry(
    public val key: MinSegmentMapKey,
    public val info: MinSegmentInfo,
    hashcode : Int = 0,
    next : Int = -1 ) : HashMapEntry(hashcode, next)
