/*
 * Combines the read-only segment-info list with a settable Long list.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IMutableCanSetListLong

interface IMutableListSegmentInfo : IImmutableListSegmentInfo, IMutableCanSetListLong
