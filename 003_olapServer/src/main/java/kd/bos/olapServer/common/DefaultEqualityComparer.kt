/*
 * Equality comparer that delegates to each object's own hashCode and ==; the companion keeps one
 * shared instance and hands it out, unchecked-cast, as the comparer for any element type, nullable
 * included.
 */
package kd.bos.olapServer.common

class DefaultEqualityComparer<T : Any> : IEqualityComparer<T> {
    override fun getHashCode(obj: T): Int {
        return obj.hashCode()
    }

    override fun equals(x: T, y: T): Boolean {
        return x == y
    }

    companion object {
        private val _default: DefaultEqualityComparer<Any> = DefaultEqualityComparer();

        @Suppress("UNCHECKED_CAST")
        @get:JvmName("getDefaultComparer")
        val default: IEqualityComparer<Any?> get() = _default as IEqualityComparer<Any?>

        @Suppress("UNCHECKED_CAST")
        fun <T : Any> getDefault(): IEqualityComparer<T> {
            return _default as IEqualityComparer<T>;
        }
    }
}
