/*
 * Holds one persistent object as a bit-flag state, an id and a map from XField to value, and loads
 * that map from session storage on the first read or write. New objects keep plain values, while
 * objects from the database wrap changes in ChangedValue, so __insertValues, __updateValues and
 * __removeValues can tell which fields to insert, update or remove. The walk functions attach an
 * object graph to a session and register each object reached, either giving fresh negative ids or
 * marking objects as referenced. The loading function runs setValue calls with the Loading flag
 * set, which stores values raw, with no checks and without marking the object dirty.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

/**
 * A negative id marks an object with nothing stored; a non-negative id requires a session, checked
 * in init, because values are fetched from it on demand.
 */
class XObject(session: XObjectSession?, val name: String?, id: Int) {
    /**
     * Creates a detached object with id -1, so it is new, has no session and loads nothing from
     * storage.
     */
    constructor():this(null, null, -1)

    var session: XObjectSession? = session
        private set
    private var _state: Int
    private var _id: Int
    private var _values: HashMap<XField, Any>  // plain value | XObject | XObjectList | ChangedValue

    companion object {
        // Each flag constant is the bit index handed to getBit, setTrue and setFalse on _state.
        private const val StateFlag_FromDatabase = 0
        private const val StateFlag_IsDeleted = 1
        private const val StateFlag_Loading = 2
        private const val StateFlag_Loaded = 3
        private const val StateFlag_isDirty = 4
        private const val StateFlag_isRef = 5

        // Sets the deleted flag only; the values and session registration are left as they are.
        fun __markIsDeleted(xObject: XObject) {
            xObject.setState(StateFlag_IsDeleted, true)
        }

        fun __markDirty(xObject: XObject) {
            xObject.isDirty = true
        }

        // Only a new object may take a non-negative id here; the from-database flag stays clear,
        // so the object still counts as new afterwards.
        fun __resetId(xObject: XObject, newId: Int) {
            require(xObject.isNew)
            require(newId >= 0)
            xObject._id = newId
        }

        // The order matters: while Loading is set, setValue calls from loadAction store raw values
        // without setting isDirty, which the require then confirms; only afterwards is the object
        // marked as from the database and loaded.
        fun loading(xObject: XObject, newId: Int, loadAction: () -> Unit) {
            xObject._id = newId
            xObject.setState(StateFlag_Loading, true)
            loadAction()
            require(!xObject.isDirty)
            xObject.isFromDatabase = true
            xObject.isLoaded = true
            xObject.setState(StateFlag_Loading, false)
        }

        // __walkMarkRef throws on an object whose flag is still set, so the flag must be cleared
        // here before the object is walked again.
        fun __markNotRef(xObject: XObject) {
            xObject.isRef = false
        }

        // Marks every loaded object reachable from xObject as referenced and gives session-less
        // ones this session. Reaching an already-marked object again, through a shared reference
        // or a cycle, throws. Unloaded objects are marked but not descended into.
        fun __walkMarkRef(xObject: XObject, session: XObjectSession) {
            if (xObject.isRef)
                throw Res.getNotSupportedException(Res.XObjectException_2, xObject.id, xObject.name)

            if (xObject.session == null) {
                XObjectSession.__registerObject(session, xObject)
                xObject.session = session
            }

            xObject.isRef = true

            if (xObject.isLoaded) {
                xObject._values.forEach { _, u ->
                    val newValue = u as? ChangedValue
                    val value = if (newValue != null) newValue.newValue else u
                    if (value is XObject) {
                        __walkMarkRef(value, session)
                    } else if (value is XObjectList) {
                        val itr = value.iteratorWithoutLoad()
                        while (itr.hasNext()) {
                            val item = itr.next()
                            __walkMarkRef(item, session)
                        }
                    }
                }
            }
        }

        // Attaches an object graph to session and stops at objects already in it; an object held
        // by another session throws.
        fun __walkAddToSession(xObject: XObject, session: XObjectSession, objectIdGen: AtomicInteger?) {
            if (xObject.session != null) {
                if (xObject.session != session)
                    throw Res.getNotSupportedException(Res.XObjectException_2)
                return
            }

            // The session is set before recursing, so a cycle back to this object returns at the
            // session check instead of looping.
            xObject.session = session
            // With a generator, each attached object becomes new with a fresh negative id: a
            // generator starting at 0 gives -1, then -2. Without one, the existing id decides: -1
            // stays new, 7 counts as stored, and dirtiness is cleared.
            if (objectIdGen != null) {
                xObject._id = objectIdGen.decrementAndGet()
                xObject.isFromDatabase = false
            } else {
                xObject.isFromDatabase = xObject._id >= 0
                xObject.isDirty = false
            }
            // Attached objects count as loaded, so reading their fields never fetches from
            // storage.
            xObject.isLoaded = true

            XObjectSession.__registerObject(session, xObject)

            xObject._values.forEach { _, u ->
                val newValue = u as? ChangedValue
                val value = if (newValue != null) newValue.newValue else u
                if (value is XObject) {
                    __walkAddToSession(value, session, objectIdGen)
                } else if (value is XObjectList) {
                    val itr = value.iteratorWithoutLoad()
                    while (itr.hasNext()) {
                        val item = itr.next()
                        __walkAddToSession(item, session, objectIdGen)
                    }
                }
            }
        }

        fun __isRef(xObject: XObject) = xObject.isRef

        // For a stored, loaded object, reports changed fields that already had a stored value, and
        // dirty stored lists, as item ids.
        fun __updateValues(xObject: XObject, action: (XField, Any?) -> Unit) {
            if (xObject.isLoaded && !xObject.isNew) {
                xObject._values.forEach { (field, u) ->
                    if (field.type == XFieldType.List) {
                        val list = u as XObjectList
                        if (list.fromDatabase && list.isDirty)
                            // The else pairs with the inner if, so null is passed only for a dirty
                            // stored list that is now empty.
                            if (!list.isEmpty())
                                action(field, XObjectList.__getItemIds(list))
                            else
                                action(field, null)
                    } else {
                        val changedValue = u as? ChangedValue
                        if (changedValue != null && changedValue.fromDatabase) {
                            action(field, changedValue.newValue)
                        }
                    }
                }
            }
        }

        // Reports values with nothing stored yet: every non-list field present on a new object,
        // fields first given a value on a stored object, and non-empty dirty lists not from the
        // database.
        fun __insertValues(xObject: XObject, action: (XField, Any?) -> Unit) {
            if (xObject.isLoaded) {
                xObject._values.forEach { (field, u) ->
                    if (field.type == XFieldType.List) {
                        val list = u as XObjectList
                        if (!list.fromDatabase && list.isDirty) {
                            if (!list.isEmpty())
                                action(field, XObjectList.__getItemIds(list))
                        }
                    } else {
                        if (xObject.isNew || (u as? ChangedValue)?.fromDatabase == false) {
                            action(field, if (u is ChangedValue) u.newValue else u)
                        }
                    }
                }
            }
        }

        // Reports dirty stored lists that are now empty, passing what __getItemIds returns for
        // them.
        fun __removeValues(xObject: XObject, action: (XField, Any?) -> Unit) {
            if (xObject.isLoaded && !xObject.isNew) {
                xObject._values.forEach { (field, u) ->
                    if (field.type == XFieldType.List) {
                        val list = u as XObjectList
                        if (list.fromDatabase && list.isDirty && list.isEmpty())
                            action(field, XObjectList.__getItemIds(list))
                    }
                }
            }
        }

        // Loads obj if it is stored and not yet loaded, then recurses through its object fields
        // and list items; returns true when any object in the walk had to be loaded.
        fun __loadAllRefObjects(obj: XObject): Boolean {
            var result = false;
            if (!obj.isLoaded && obj._id >= 0) {
                obj.loadObject()
                result = true
            }

            obj._values.forEach {
                val field = it.key
                val value = it.value
                when (field.type) {
                    XFieldType.XObject -> {
                        // The call stands before || so it still runs once result is true; the
                        // other way round, short-circuiting would skip loading the remaining
                        // references.
                        result = __loadRefObject(value) || result
                    }
                    XFieldType.List -> {
                        val list = value as? XObjectList
                        if (list != null && !list.isEmpty()) {
                            for (item in list) {
                                result = __loadRefObject(item) || result
                            }
                        }
                    }
                    else -> {
                    }
                }
            }

            return result
        }

        // Accepts a plain XObject or a ChangedValue wrapping one; any other value type throws.
        private fun __loadRefObject(value: Any?): Boolean {
            val result: Boolean
            if (value is ChangedValue) {
                // A reference cleared to null has nothing to load.
                result = value.newValue != null && __loadAllRefObjects(value.newValue as XObject)
            } else if (value is XObject) {
                result = __loadAllRefObjects(value)
            } else {
                throw Res.getNotSupportedException(Res.XObjectException_3, value!!::class.java.name)
            }
            return result
        }

        // Unlike loading, this sets no Loading flag and leaves the from-database flag unchanged.
        fun __loadObject(xObject: XObject, values: List<IntKeyValue<Any>>, session: XObjectSession) {
            xObject.loadObject(values, session)
            xObject.isLoaded = true
        }

        // Returns null when the field has no entry, not its default; otherwise the first element
        // is the ChangedValue's fromDatabase flag, or null for a plain value.
        fun __getFieldValue(xObject: XObject, field: XField): Pair<Boolean?, Any?>? {
            val value = xObject._values.get(field)
            if (value == null) {
                return null
            } else if (value is ChangedValue) {
                return Pair(value.fromDatabase, value.newValue)
            } else {
                return Pair(null, value)
            }
        }
    }

    init {
        if (id >= 0) {
            require(session != null)
        }

        // an object with a non-negative id starts with the from-database flag set
        this._state = if (id < 0) 0 else 1
        this._id = id
        _values = hashMapOf()
    }

    private fun getState(flag: Int) = _state.getBit(flag)

    private fun setState(flag: Int, value: Boolean) {
        _state = if (value) {
            _state.setTrue(flag)
        } else {
            _state.setFalse(flag)
        }
    }

    private var isFromDatabase: Boolean
        get() = getState(StateFlag_FromDatabase)
        set(value) = setState(StateFlag_FromDatabase, value)

    val id: Int get() = _id

    /**
     * New means the from-database bit is clear, which init sets only for non-negative ids and
     * loading or __walkAddToSession may change.
     */
    val isNew: Boolean get() = !getState(StateFlag_FromDatabase)

    val isDeleted: Boolean get() = getState(StateFlag_IsDeleted)

    var isLoaded: Boolean
        get() = getState(StateFlag_Loaded)
        private set(value) = setState(StateFlag_Loaded, value)

    val isLoading: Boolean get() = getState(StateFlag_Loading)

    /**
     * An object with a negative id has nothing stored, so it is just marked loaded with its
     * current map.
     */
    private fun loadObject() {
        if (!isLoaded) {
            if (_id >= 0) {
                if (session != null) {
                    val values = session!!.storage.getFieldValues(_id)
                    loadObject(values, session!!)
                } else {
                    throw NotSupportedException("id >= 0 but session is null")
                }
            }

            isLoaded = true
        }
    }

    /**
     * Fills the map from stored pairs of field id and value; each require fails if a field appears
     * twice or the map already held a value for it.
     */
    private fun loadObject(values: List<IntKeyValue<Any>>, session: XObjectSession) {
        val newValuesDict = _values
        values.forEach {
            val fieldId = it.component1()
            val value = it.component2()
            val field = session.fields.getField(fieldId)
            when (field.type) {
                XFieldType.XObject -> {
                    // References arrive as ids and are resolved through the session into XObject
                    // instances.
                    val old = newValuesDict.put(field, session.getObject(XField.toInt(value)))
                    require(old == null)
                }
                XFieldType.List -> {
                    if (value is IntArray) {
                        // An empty id array leaves no entry, so getValueWithNull later creates a
                        // fresh empty list for the field.
                        if (value.isNotEmpty()) {
                            val items = XObjectList(this, field)
                            XObjectList.__addFromDatabase(items, session, value)
                            val old = newValuesDict.put(field, items)
                            require(old == null)
                        }
                    } else {
                        throw RuntimeException("not support data format. filed = ${field.name}, value = ${value} . ")
                    }
                }
                else -> {
                    val v = field.convertFrom(value)
                    val old = newValuesDict.put(field, v)
                    require(old == null)
                }
            }
        }
    }

    /**
     * fromDatabase records whether the field had a stored value before its first change; newValue
     * is the current value and may be null.
     */
    private class ChangedValue(val fromDatabase: Boolean, var newValue: Any?)

    /**
     * Throws a NullPointerException when the field resolves to null, such as a nullable field with
     * no value or a cleared reference.
     */
    fun getValue(field: XField) = getValueWithNull(field)!!

    fun getValueWithNull(field: XField): Any? {
        // Reads during loading skip the lazy load, which would otherwise fetch from storage while
        // loadAction is still filling the map.
        if (!isLoaded && !isLoading)
            loadObject()

        val existValue = _values.get(field)
        val value =
                if (existValue is ChangedValue) {
                    existValue.newValue
                } else {
                    when (field.type) {
                        XFieldType.XObject -> {
                            existValue
                        }
                        XFieldType.List -> {
                            if (existValue == null) {
                                // The list is created on first read and kept in the map, so later
                                // reads and changes reach the same instance.
                                val items = XObjectList(this, field)
                                _values.put(field, items)
                                items
                            } else {
                                existValue
                            }
                        }
                        else -> {
                            // New objects and loading drop null and default values, so a missing
                            // entry reads back as null or the default, depending on allowNull.
                            if (existValue == null) {
                                if (field.allowNull)
                                    null
                                else
                                    field.defaultValue
                            } else
                                existValue
                        }
                    }
                }

        return value
    }

    private var isRef: Boolean
        get() = getState(StateFlag_isRef)
        set(value) = setState(StateFlag_isRef, value)

    var isDirty: Boolean
        get() = getState(StateFlag_isDirty)
        private set(value) = setState(StateFlag_isDirty, value)

    /**
     * While loading, values are stored raw, with no checkValue and no dirtiness; otherwise the
     * object is loaded first so the change is compared against its stored values.
     */
    fun setValue(field: XField, value: Any?) {
        if (!isLoaded) {
            if (isLoading) {
                if (value != null && value != field.defaultValue) {
                    _values.put(field, value)
                }
                return
            } else
                loadObject()
        }

        field.checkValue(this, value)
        isDirty = true

        // New objects keep only non-null, non-default plain values, so the insert sees just those
        // fields.
        if (isNew) {
            if (value != null && value != field.defaultValue) {
                _values.put(field, value)
            } else {
                _values.remove(field)
            }
        } else {
            // Stored objects wrap changes in ChangedValue, recording whether a stored value
            // existed: a field stored as 5 and set to 7 becomes ChangedValue(true, 7) and stays
            // wrapped even if set back, while a field with no stored value set to 3 becomes
            // ChangedValue(false, 3) and is removed again when set to null or the default.
            var existValue = _values.get(field);
            if (existValue is ChangedValue) {
                if (!existValue.fromDatabase && (value == null || value == field.defaultValue)) {
                    _values.remove(field)
                } else {
                    existValue.newValue = value
                }
            } else if (existValue != null || (value != null && value != field.defaultValue)) {
                existValue = ChangedValue(existValue != null, value)
                _values.put(field, existValue)
            }
        }
    }
}
