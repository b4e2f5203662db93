/*
 * Map key formed from a member id and a segment index. Two keys are equal only when both parts
 * match.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

internal class MinSegmentMapKey(public val memberId : Int, public val segmentIndex : Int) {
    /**
     * Computes memberId * 65599 + segmentIndex with wrapping Int math. For example, member 1 and
     * segment 2 give 65601.
     */
    override public fun hashCode(): Int {
        return segmentIndex + ((memberId shl 6) + (memberId shl 16)) - memberId
    }

    override public fun equals(other: Any?): Boolean {
        return other is MinSegmentMapKey && memberId == other.memberId && segmentIndex == other.segmentIndex
    }

    override public fun toString() : String {
        return "memberId : $memberId, segmentIndex : $segmentIndex"
    }
}
