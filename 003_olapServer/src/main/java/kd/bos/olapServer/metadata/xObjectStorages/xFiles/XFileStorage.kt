/*
 * Keeps object metadata as field/value entries in an XObjectDictionary that is built over three
 * files: entries, buckets and heap. Each root object or named field is described by a meta object
 * whose id comes from decrementSpecialId, and which holds an id entry and a name entry. That meta
 * object id is appended to the rootObjects or fields list of the reserved object -2. Lookups walk
 * one of those lists and read each meta object through getMetaObject. Writes go straight to the
 * dictionary, force flushes it and close closes it.
 */
package kd.bos.olapServer.metadata.xObjectStorages.xFiles

import java.io.Closeable
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.dynamicData.HeapByteMetadata
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableHeapByte
import kd.bos.olapServer.memoryMappedFiles.xObjects.XObjectDictionary
import kd.bos.olapServer.memoryMappedFiles.xObjects.XObjectEntryMetadata
import kd.bos.olapServer.metadata.xObjectStorages.IntKeyValue
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.storages.MetadataXFileDatabase

/**
 * Every read and write is delegated to the dictionary; the class keeps no state of its own besides
 * it.
 */
class XFileStorage(private val dict: XObjectDictionary):

    XObjectStorage(), Closeable {

    companion object {

        // Object holding the lists of root object and field meta objects
        const val XMeta_XRootObject_id = -2

        /**
         * System field ids 1001 to 1006 are registered here, and the dictionary entries below are
         * keyed by them, so changing a number makes existing files unreadable under the new id.
         */
        val XMeta_XRootObjects_Field = XSystemFieldContainer
                .registerXObjectListField("rootObjects", 1001)

        val XMeta_Fields_Field = XSystemFieldContainer
                .registerXObjectListField("fields", 1002)

        val XRootObject_RootObjectId_Field = XSystemFieldContainer
                .registerXObjectListField("rootObjectId", 1003)

        val XRootObject_RootObjectName_Field = XSystemFieldContainer
                .registerNotNullStringField("rootObjectName", 1004)

        val XField_FieldId_Field = XSystemFieldContainer
                .registerXObjectListField("fieldId", 1005)

        val XField_FieldName_Field = XSystemFieldContainer
                .registerNotNullStringField("fieldName", 1006)

        /**
         * Opens the files in a fixed order: entries, then buckets, then heap. Each opened resource
         * is recorded in resourceList, so a failure part way through still reaches everything
         * opened before it.
         */
        fun open(provider: IByteBufferProvider, isReadonly: Boolean): XFileStorage {
            val resourceList = mutableListOf<AutoCloseable>()
            val resources = ManagedResourceList(resourceList)
            try {
                val entriesResource = resources.put(provider.getOrCreate(MetadataXFileDatabase.CubeEntriesFileName, isReadonly))
                val entriesMetadata = resources.put(XObjectEntryMetadata(entriesResource))

                val bucketsResource = resources.put(provider.getOrCreate(MetadataXFileDatabase.CubeBucketsFileName, isReadonly))
                val bucketsMetadata = resources.put(ArrayMetadata(bucketsResource))
                val buckets = resources.put(MutableArrayInt(bucketsMetadata))

                val heapResource = resources.put(provider.getOrCreate(MetadataXFileDatabase.CubeHeapFileName, isReadonly))
                val heapMetadata = resources.put(HeapByteMetadata(heapResource))
                val heap = resources.put(MutableHeapByte(heapMetadata))

                val dict = resources.put(XObjectDictionary(buckets, entriesMetadata, heap))

                return XFileStorage(dict)
            } catch (ex: Exception) {
                // Closes what was opened so far, in opening order, and rethrows the original
                // exception; on success resourceList is simply dropped.
                for (res in resourceList) {
                    res.close()
                }
                throw ex
            }
        }

        fun open(path: String, isReadonly: Boolean): XFileStorage {
            val provider = DefaultByteBufferProvider(path)
            return open(provider, isReadonly)
        }
    }

    /**
     * There is no real transaction: the action runs directly, and entries it has already written
     * stay if it throws.
     */
    override fun <R> executeTransaction(action: () -> R): R {
        return action()
    }

    /**
     * Scans the rootObjects list in stored order and returns the first match, so with duplicate
     * names the earliest entry wins; -1 means no match.
     */
    override fun tryGetObjectId(name: String): Int {
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while (rootObjectsItr.next()) {
            val metaObjId = rootObjectsItr.value as Int
            val metaObject = getMetaObject(metaObjId,
                    XRootObject_RootObjectId_Field.id,
                    XRootObject_RootObjectName_Field.id)
            val (rootObjectId, rootObjectName) = metaObject
            if (rootObjectName == name) {
                return rootObjectId
            }
        }
        return -1
    }

    /**
     * Reads every entry of the meta object, and a repeated field keeps its last value. require
     * throws IllegalArgumentException if either the id or the name entry is missing.
     */
    private fun getMetaObject(metaObjId: Int, idField: Int, nameField: Int): IntKeyValue<String> {
        val metaObjectItr = dict.createEntryIterator(metaObjId)
        var name: String? = null
        var id: Int? = null
        while (metaObjectItr.next()) {
            val fieldId = metaObjectItr.fieldId
            if (fieldId == nameField) {
                name = metaObjectItr.value as String
            } else if (fieldId == idField) {
                id = metaObjectItr.value as Int
            }
        }
        require(name != null && id != null)
        return IntKeyValue(id, name)
    }

    /**
     * Builds a new list on every access, with one getMetaObject scan per listed root object.
     */
    override val allRootObjects: Collection<IntKeyValue<String>> get() {
        val list = mutableListOf<IntKeyValue<String>>()
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while (rootObjectsItr.next()) {
            val metaObjId = rootObjectsItr.value as Int
            list.add(getMetaObject(metaObjId,
                        XRootObject_RootObjectId_Field.id,
                        XRootObject_RootObjectName_Field.id))
        }
        return list
    }

    /**
     * The public id comes from the object id counter, while the meta object describing it takes a
     * separate id from the special counter.
     */
    override fun insertRootObject(name: String): Int {
        val xRootObjectId = dict.incrementXObjectId(1).first
        insertRootObject(xRootObjectId, name)
        return xRootObjectId
    }

    private fun insertRootObject(xRootObjectId: Int, name: String) {
        val xObjectId = dict.decrementSpecialId(1).first
        dict.add(xObjectId, XRootObject_RootObjectId_Field.id, xRootObjectId)
        dict.add(xObjectId, XRootObject_RootObjectName_Field.id, name)
        // Linking into the -2 list comes last, so lookups only see the meta object after both of
        // its entries exist.
        dict.add(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id, xObjectId)
    }

    /**
     * Ids are stored as given and the object id counter is not advanced, so later insertRootObject
     * calls may hand out an id already used here.
     */
    override fun batchInsertRootObjects(list: Iterable<IntKeyValue<String>>) {
        for ((rootObjectId, rootObjectName) in list) {
            insertRootObject(rootObjectId, rootObjectName)
        }
    }

    /**
     * Duplicate names collapse in the set. Each matching root object loses its meta object entries
     * and its list link, but the root object's own field values are left for removeObjects.
     */
    override fun removeRootObjects(names: Iterable<String>) {
        val nameSet = names.toHashSet()
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while (rootObjectsItr.next()) {
            val metaObjId = rootObjectsItr.value as Int
            val (_,rootObjectName) = getMetaObject(metaObjId,
                    XRootObject_RootObjectId_Field.id,
                    XRootObject_RootObjectName_Field.id)
            if (nameSet.contains(rootObjectName)) {
                removeObject(metaObjId)
                // Removes the current list entry by the iterator's entry index while iteration
                // continues.
                dict.remove(rootObjectsItr.entryIndex)
            }
        }
    }

    /**
     * Deletes every entry of the object, across all of its fields.
     */
    private fun removeObject(objectId: Int) {
        val xObjectItr = dict.createEntryIterator(objectId)
        while (xObjectItr.next()) {
            dict.remove(xObjectItr.entryIndex)
        }
    }

    override fun removeObjects(ids: Iterable<Int>) {
        for (id in ids) {
            removeObject(id)
        }
    }

    /**
     * Reserves count consecutive object ids from the dictionary counter, for example for callers
     * that assign ids before batchInsertRootObjects.
     */
    override fun createObjectIntRange(count: Int): IntProgression {
        return dict.incrementXObjectId(count)
    }

    override fun createFieldIntRange(count: Int): IntProgression {
        return dict.incrementFieldId(count)
    }

    /**
     * The !! throws NullPointerException if the dictionary yields a null value.
     */
    override fun getFieldValues(objectId: Int): List<IntKeyValue<Any>> {
        val list = mutableListOf<IntKeyValue<Any>>()
        val fieldValuesItr = dict.createEntryIterator(objectId)
        while (fieldValuesItr.next()) {
            val fieldId = fieldValuesItr.fieldId
            val value = fieldValuesItr.value!!
            list.add(IntKeyValue(fieldId, value))
        }
        return list
    }

    /**
     * Groups every entry in the dictionary by object id, keeping iteration order within each list;
     * system objects such as -2 and the meta objects are included.
     */
    override val allFieldValues: Map<Int, List<IntKeyValue<Any>>> get() {
        val map = HashMap<Int, MutableList<IntKeyValue<Any>>>()
        val itr = dict.createEntryIterator()
        while (itr.next()) {
            val list = map[itr.objectId]
            if (list == null) {
                map[itr.objectId] = mutableListOf(IntKeyValue(itr.fieldId, itr.value!!))
            } else {
                list.add(IntKeyValue<Any>(itr.fieldId, itr.value!!))
            }
        }
        return map
    }

    /**
     * Mirrors allRootObjects but walks the fields list and reads the field id and field name
     * entries.
     */
    override val allFields: List<IntKeyValue<String>> get() {
        val list = mutableListOf<IntKeyValue<String>>()
        val xFieldsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_Fields_Field.id)
        while (xFieldsItr.next()) {
            val xObjectId = xFieldsItr.value as Int
            list.add(getMetaObject(xObjectId,
                    XField_FieldId_Field.id,
                    XField_FieldName_Field.id))
        }
        return list
    }

    /**
     * Returns the new field id, not the meta object id; the name is not checked for duplicates.
     */
    override fun insertField(name: String): Int {
        val customerFieldId = dict.incrementFieldId(1).first
        val xObjectId = dict.decrementSpecialId(1).first
        dict.add(xObjectId, XField_FieldId_Field.id, customerFieldId)
        dict.add(xObjectId, XField_FieldName_Field.id, name)
        dict.add(XMeta_XRootObject_id, XMeta_Fields_Field.id, xObjectId)
        return customerFieldId
    }

    /**
     * Adds an entry without removing earlier ones, so one field can hold several values until
     * removeFieldValues is called.
     */
    override fun insertFieldValue(objectId: Int, fieldId: Int, value: Any) {
        dict.add(objectId, fieldId, value)
    }

    override fun removeFieldValues(objectId: Int, fieldId: Int) {
        val itr = dict.createEntryIterator(objectId, fieldId)
        while (itr.next()) {
            dict.remove(itr.entryIndex)
        }
    }

    /**
     * Overwrites every entry of the object/field pair and returns how many were changed; 0 means
     * nothing was written, because no entry is created when none exists.
     */
    override fun updateValue(objectId: Int, fieldId: Int, value: Any): Int {
        val itr = dict.createEntryIterator(objectId, fieldId)
        var updateRow = 0
        while (itr.next()) {
            updateRow++
            dict.update(itr.entryIndex, value)
        }
        return updateRow
    }

    /**
     * Read and written straight through to the dictionary.
     */
    var metadataVersion: Version
        get() = dict.metadataVersion
        set(value) {
            dict.metadataVersion = value
        }

    val changeVersion: Long
        get() = dict.changeVersion

    /**
     * Persistence is handled by the dictionary; this only forwards the call.
     */
    override fun force() {
        dict.force()
    }

    override fun close() {
        dict.close()
    }
}
