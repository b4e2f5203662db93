/*
 * Declares the storage contract an XObjectSession works against: root name rows, field
 * definitions, object id ranges and per-object field values, all behind a transaction wrapper. A
 * session reads ids and values through it, and save writes all changes inside one
 * executeTransaction call. open returns the file-backed XFileStorage implementation.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.io.Closeable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.metadata.xObjectStorages.xFiles.XFileStorage
import kotlin.ranges.IntProgression

abstract class XObjectStorage : Closeable, IDataContainer {
    abstract fun <R> executeTransaction(action: () -> R): R

    abstract val allRootObjects: Collection<IntKeyValue<String>>

    /**
     * The session reads any negative result as a name with no stored object.
     */
    abstract fun tryGetObjectId(name: String): Int

    @Deprecated("应该先创建对象，再调用 batchInsertRootObjects")
    abstract fun insertRootObject(name: String): Int
    abstract fun batchInsertRootObjects(list: Iterable<IntKeyValue<String>>)
    abstract fun removeRootObjects(names: Iterable<String>)

    abstract val allFields: List<IntKeyValue<String>>
    abstract fun createFieldIntRange(count: Int): IntProgression
    abstract fun insertField(name: String): Int
    abstract fun removeObjects(ids: Iterable<Int>)
    /**
     * The session takes exactly count ids from this progression, one per new object.
     */
    abstract fun createObjectIntRange(count: Int): IntProgression
    abstract fun getFieldValues(objectId: Int): List<IntKeyValue<Any>>
    abstract val allFieldValues: Map<Int, List<IntKeyValue<Any>>>
    abstract fun insertFieldValue(objectId: Int, fieldId: Int, value: Any)
    abstract fun removeFieldValues(objectId: Int, fieldId: Int)
    abstract fun updateValue(objectId: Int, fieldId: Int, value: Any): Int

    fun createSession(): XObjectSession {
        return XObjectSession(this)
    }

    companion object {
        @JvmStatic
        fun open(path: String, isReadonly: Boolean = false): XObjectStorage {
            return XFileStorage.open(path, isReadonly)
        }
    }
}
