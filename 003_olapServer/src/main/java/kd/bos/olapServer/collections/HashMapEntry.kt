package kd.bos.olapServer.collections

/**
 * Defaults are HashCode 0 and Next -1; -1 is never a valid array index.
 */
open class HashMapEntry(var HashCode: Int = 0, var Next: Int = -1)
