/*
 * Keeps an in-memory unit of work over an XObjectStorage: objects are loaded or created through
 * the session, edited, then written back in one transaction by save. Three indexes share the same
 * objects. _xObjects tracks every object, _xRootObjects maps root names to objects, and
 * _xObjectsById holds only objects with a stored, non-negative id. Negative ids mark objects not
 * yet in storage, and changes that need writing set the dirty flag. save deletes stored objects
 * that no live root reaches, gives new reachable objects ids, writes field values and root names,
 * then clears all indexes.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res

class XObjectSession(private val _storage: XObjectStorage?) {
    /**
     * A session built without storage throws NotSupportedException from storage and fields, so
     * only calls that never reach them work on it.
     */
    constructor() : this(null)

    val storage: XObjectStorage get() = _storage ?: throw NotSupportedException()

    /**
     * The field container exists only when a storage is given; save and reset reach it through
     * fields.
     */
    private val _fields = if (_storage == null) null else XFieldContainer(_storage)
    val fields: XFieldContainer get() = _fields ?: throw NotSupportedException()

    internal val _xObjects = ArrayList<XObject>()
    internal val _xRootObjects = HashMap<String, XObject>()
    /**
     * Holds only objects with a non-negative id, so new objects and placeholders never enter it;
     * removeObject takes deleted objects out.
     */
    private val _xObjectsById: HashMap<Int, XObject> = HashMap()

    /**
     * Returns the root object with this name, creating one when neither the session nor storage
     * knows it. For example, if storage returns -1 for "a", getObject(-1, "a") builds an object
     * with id -1, registers it under "a" and sets dirty.
     */
    fun getOrCreateObject(name: String): XObject {
        require(name.isNotEmpty())

        var xObj: XObject? = _xRootObjects[name]
        if (xObj == null) {
            var objectId = storage.tryGetObjectId(name)
            // Any negative id from storage means the name is not stored.
            if (objectId < 0) {
                objectId = NewObjectId
            }
            xObj = getObject(objectId, name)
        }

        // A placeholder left by tryGetObject is replaced. getObject(NewObjectId, name) overwrites its entry
        // in _xRootObjects with a real new object.
        if (xObj.id == DbNotExistedId) {
            // 仅为占位的对象（数据库中不存在），改为新建对象
            xObj = getObject(NewObjectId, name)
        }

        if (xObj.isDeleted) {
            // 已标记为删除的对象不能再取用
            throw Res.getRuntimeException(Res.XObjectSessionException_1, name);
        }

        return xObj
    }

    /**
     * Returns null both for names marked deleted and for names absent from storage, though an
     * absent name still leaves a placeholder in _xRootObjects.
     */
    fun tryGetObject(name: String): XObject? {
        val xObj = getObjectByNameCore(name)
        return if (xObj.isDeleted || xObj.id == DbNotExistedId) null else xObj
    }

    /**
     * An unknown name gets a placeholder with id DbNotExistedId. The placeholder goes into
     * _xRootObjects only, not into _xObjects, and walk skips it.
     */
    private fun getObjectByNameCore(name: String): XObject {
        require(name.isNotEmpty())

        var xObj = _xRootObjects[name]
        if (xObj == null) {
            var objectId = storage.tryGetObjectId(name)
            if (objectId < 0) {
                objectId = DbNotExistedId
                // 数据库中不存在，本地仅建立占位对象
                xObj = XObject(this, name, objectId)
                _xRootObjects[name] = xObj
            } else {
                xObj = getObject(objectId, name)
            }
        }

        return xObj
    }

    fun getObject(objectId: Int): XObject {
        return getObject(objectId, null)
    }

    /**
     * Both add methods hand the graph to XObject.__walkAddToSession; on create a counter starting
     * at NewObjectId is passed, on open none is.
     */
    fun addObjectOnCreate(xObj: XObject) {
        XObject.__walkAddToSession(xObj, this, AtomicInteger(NewObjectId))
    }

    fun addObjectOnOpen(xObj: XObject) {
        XObject.__walkAddToSession(xObj, this, null)
    }

    // 不要外部调用
    private fun getObject(objectId: Int, name: String?): XObject {
        // A negative id always yields a fresh object, since such ids are never keys in
        // _xObjectsById, and a fresh negative-id object marks the session dirty.
        var xObj: XObject? = if (objectId < 0) null else _xObjectsById[objectId]
        if (xObj == null) {
            xObj = XObject(this, name, objectId)
            _xObjects.add(xObj)
            if (name != null) {
                _xRootObjects[name] = xObj
            }
            if (objectId >= 0) {
                _xObjectsById[objectId] = xObj
            } else {
                _dirty = true
            }
        }

        return xObj;
    }

    /**
     * Creates an unnamed, unstored object. save writes it only if a root reaches it, because save
     * creates just the objects that walk marked as referenced.
     */
    fun createObject(): XObject {
        val xObj = XObject(this, null, NewObjectId)
        this._xObjects.add(xObj)
        _dirty = true
        return xObj
    }

    /**
     * Removal only marks the object deleted; its storage rows go during save once walk finds it
     * unreferenced. A name unknown to storage marks the new placeholder.
     */
    fun removeObject(name: String) {
        val xObj = getObjectByNameCore(name)
        if (!xObj.isDeleted) {
            if (xObj.id >= 0) {
                _xObjectsById.remove(xObj.id)
            }
            XObject.__markIsDeleted(xObj)
            _dirty = true
        }
    }

    private var _dirty: Boolean = false

    val dirty: Boolean
        get() =
            _dirty

    /**
     * Empties every index and the field container after a save, so later lookups rebuild objects
     * from storage.
     */
    private fun reset() {
        _xObjects.clear()
        _xRootObjects.clear()
        _xObjectsById.clear()
        fields.reset()
        _dirty = false
    }

    fun save() {

        // 确定真正删除的对象
        var deletedObjects: List<XObject> = walk()
        if (deletedObjects.isNotEmpty()) {
            // 加载被删除对象引用的对象后，需重新分析
            var loaded = false
            for (delXObj in deletedObjects) {
                loaded = XObject.__loadAllRefObjects(delXObj) || loaded // 不能写 loaded ||，防短路
            }
            if (loaded) {
                deletedObjects = walk()
            }
        }

        // All writes run in one storage transaction. The order matters: fields get ids before
        // values that use field.id are written, and new objects get ids before the values and root
        // names that use xObj.id.
        storage.executeTransaction {

            // save fields
            if (fields.dirty) {
                for (field in fields) {
                    // Fields with negative ids are new, and each one takes the id returned by
                    // insertField.
                    if (field.id < 0) {
                        XField.__resetId(field, storage.insertField(field.name))
                    }
                }
            }

            // delete objects
            if (deletedObjects.isNotEmpty()) {
                storage.removeObjects(deletedObjects.map { it.id })
            }

            // create objects
            val newObjects = ArrayList<XObject>()
            for (xObj in this._xObjects) {
                if (XObject.__isRef(xObj) && xObj.isNew) {
                    newObjects.add(xObj)
                }
            }
            if (newObjects.isNotEmpty()) {
                // One id range is requested for all new referenced objects and handed out in list
                // order.
                val ids = storage.createObjectIntRange(newObjects.size).iterator()
                for (xObj in newObjects) {
                    XObject.__resetId(xObj, ids.nextInt())
                }
            }

            // add field values
            for (xObj in this._xObjects) {
                if (XObject.__isRef(xObj)) {
                    // At this point no referenced object may be marked deleted.
                    require(!xObj.isDeleted)
                    if (xObj.isDirty) {
                        // insert values
                        XObject.__insertValues(xObj) { field, value ->
                            val dbValue: Any? = when (field.type) {
                                // Object references are stored as the target's id and lists as
                                // given. Other values are dropped when null or equal to the field
                                // default, so defaults take no row.
                                XFieldType.XObject -> if (value is XObject) value.id else null
                                XFieldType.List -> value
                                else -> if (value == null || value == field.defaultValue) null else value
                            }
                            if (dbValue != null) {
                                // 写入值
                                storage.insertFieldValue(xObj.id, field.id, dbValue)
                            }
                        }

                        // update values
                        XObject.__updateValues(xObj) { field, value ->
                            val dbValue: Any? = when (field.type) {
                                XFieldType.XObject -> if (value is XObject) value.id else null
                                XFieldType.List -> value
                                else -> if (value == null || value == field.defaultValue) null else value
                            }
                            // On update, a value that becomes null or the default deletes the
                            // stored row instead.
                            if (dbValue != null) {
                                // 写入值
                                storage.updateValue(xObj.id, field.id, dbValue)
                            } else {
                                // 删除值（default）
                                storage.removeFieldValues(xObj.id, field.id)
                            }
                        }
                    }
                }
            }

            val removedRootNames = ArrayList<String>()
            val addXRootObjects = ArrayList<IntKeyValue<String>>()
            // save root objects
            for ((name, xObj) in this._xRootObjects) {
                // Deleted roots lose their name rows, and new roots get a name row with the id
                // assigned above.
                if (xObj.isDeleted) {
                    removedRootNames.add(name)
                } else if (xObj.isNew) {
                    addXRootObjects.add(IntKeyValue(xObj.id, name))
                }
            }
            if (removedRootNames.isNotEmpty()) {
                storage.removeRootObjects(removedRootNames)
            }
            if (addXRootObjects.isNotEmpty()) {
                storage.batchInsertRootObjects(addXRootObjects)
            }
        }

        // reset runs only after the transaction returns, then force flushes storage.
        reset()

        // 强制内存磁盘同步
        storage.force()
    }

    /**
     * Clears every mark, then marks what each live root reaches, skipping placeholders. It returns
     * the objects that have a stored id but that no root reaches.
     */
    private fun walk(): List<XObject> {
        for (xObj in _xObjects) {
            XObject.__markNotRef(xObj)
        }

        for ((_, xObj) in _xRootObjects) {
            if (!xObj.isDeleted && xObj.id != DbNotExistedId) {
                XObject.__walkMarkRef(xObj, this)
            }
        }

        // 已存于数据库但不再被引用的对象
        var deletedObjects: MutableList<XObject>? = null

        for (xObj in _xObjects) {
            if (xObj.id >= 0 && !XObject.__isRef(xObj)) {
                if (deletedObjects == null) {
                    deletedObjects = ArrayList()
                }
                deletedObjects.add(xObj)
            }
        }

        return deletedObjects ?: emptyList()
    }

    companion object {
        /**
         * Both markers are negative, so neither ever becomes a key in _xObjectsById; Int.MIN_VALUE
         * keeps placeholders apart from new objects at -1.
         */
        const val NewObjectId = -1
        const val DbNotExistedId = Int.MIN_VALUE

        /**
         * Adds an already built object to the same indexes getObject uses, without touching dirty.
         */
        fun __registerObject(session: XObjectSession, xObj: XObject) {
            session._xObjects.add(xObj)
            val name = xObj.name
            if (name != null) {
                session._xRootObjects[name] = xObj
            }
            if (xObj.id >= 0) {
                session._xObjectsById[xObj.id] = xObj
            }
        }

        /**
         * Builds a session with all stored roots and values. Roots are registered by id and name
         * first, so the values pass finds them by id, and an id that has values but no root gets
         * an unnamed object.
         */
        fun loadAll(storage: XObjectStorage): XObjectSession {
            val session = XObjectSession(storage)

            val allXRootObjects = storage.allRootObjects
            for ((id, name) in allXRootObjects) {
                session.getObject(id, name)
            }

            val allXObjects = storage.allFieldValues
            for ((id, values) in allXObjects) {
                val x = session.getObject(id)
                XObject.__loadObject(x, values, session)
            }

            return session
        }
    }
}
