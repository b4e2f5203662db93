/*
 * Caches the user fields of an XObjectStorage by name and by id, loading them from storage on the
 * first lookup. Asking for an unknown name creates a field with id -1 and marks the container
 * dirty. reset drops the cache and clears the dirty flag, so the next lookup reloads from storage.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.common.NotSupportedException

class XFieldContainer(storage: XObjectStorage) : Iterable<XField> {
    private val _storage = storage
    private val _fields = HashMap<String, XField>()
    private val _fieldsById = HashMap<Int, XField>()
    private var _loaded = false
    private var _dirty: Boolean = false

    fun getOrCreateField(name: String): XField {
        require(name.isNotEmpty())
        if (!_loaded) {
            load()
        }
        var xField = _fields[name]
        if (xField === null) {
            // New fields share the placeholder id -1, so _fieldsById keeps only the latest one
            // under -1.
            val id = -1
            xField = createField(id, name)
            _dirty = true
        }
        return xField
    }

    fun getField(id: Int): XField {
        val systemField = XSystemFieldContainer.tryGet(id)
        if (systemField !== null) {
            return systemField
        }
        // Ids below MaxSystemFieldId must resolve to system fields; for example, id 5 missing from
        // XSystemFieldContainer throws.
        if (id < XField.MaxSystemFieldId) {
            throw NotSupportedException("not find system field $id")
        }
        if (!_loaded) {
            load()
        }
        // An id absent from storage yields a cached placeholder field named unDefineField followed
        // by the id.
        return _fieldsById[id] ?: createField(id, "unDefineField$id")
    }

    private fun load() {
        if (!_loaded) {
            _storage.allFields.forEach { field -> createField(field.key, field.value) }
            _loaded = true
        }
    }

    fun tryGetField(name: String): XField? {
        require(name.isNotEmpty())
        if (!_loaded) {
            load()
        }
        return _fields[name]
    }

    val dirty: Boolean
        get() = _dirty

    private fun createField(id: Int, name: String): XField {
        // Every field made here is a nullable String field with no default.
        val xField = XField(name, id, XFieldType.String, true, null)
        _fields[name] = xField
        _fieldsById[id] = xField
        return xField
    }

    fun reset() {
        _fields.clear()
        _fieldsById.clear()
        _loaded = false
        _dirty = false
    }

    override fun iterator(): Iterator<XField> {
        return _fields.values.iterator()
    }
}
