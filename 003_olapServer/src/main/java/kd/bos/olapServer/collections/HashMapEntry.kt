package kd.bos.olapServer.collections

/**
 * Defaults are hashCode 0 and next -1; -1 is never a valid array index.
 */
open class HashMapEntry(var hashCode: Int = 0, var next: Int = -1)
