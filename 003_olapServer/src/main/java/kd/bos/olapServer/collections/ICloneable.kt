package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

/**
 * Supports cloning, which creates a new instance of a class with the same value as an existing instance.
 */
interface ICloneable<T> {
    /**
     * Creates a new object that is a copy of the current instance.
     * @return A new object that is a copy of this instance.
     */
    fun clone(): T
}

/**
 * Throws NotSupportedException if the receiver isn't ICloneable or clone() returns null. On
 * ICloneable types the member clone() wins over this extension.
 */
inline fun <reified T> T.clone(): T =
        (this as? ICloneable<T>)?.let { it.clone() ?: throw NotSupportedException("$this clone() not override.") }
                ?: throw NotSupportedException("$this not support ICloneable.")
