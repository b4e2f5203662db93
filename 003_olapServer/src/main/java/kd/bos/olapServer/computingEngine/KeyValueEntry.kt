package kd.bos.olapServer.computingEngine

/**
 * The value is var, so a preallocated entry can be refilled in place.
 */
data class KeyValueEntry<K, V>(override val key: K, override var value: V) : Map.Entry<K, V>
