package kd.bos.olapServer.metadata.xObjectStorages

/**
 * Immutable pair of an integer key and a value, compared by content.
 */
data class IntKeyValue<T>(val key: Int, val value: T)
