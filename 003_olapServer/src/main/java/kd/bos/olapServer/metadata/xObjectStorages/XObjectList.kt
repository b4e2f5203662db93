package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.memoryMappedFiles.dynamicData.IntArrayOutputStream

/**
 * The value of a List field: the XObjects it refers to, in order. The session stores it as the
 * array of their ids.
 *
 * fromDatabase tells whether the list holds a stored value, so a change is written as an update
 * rather than an insert. Changes made while the owner is loading fill in that stored value; any
 * later change marks the list and its owner dirty.
 */
class XObjectList(val owner: XObject, val field: XField) : AbstractMutableList<XObject>() {
    private val _items = ArrayList<XObject>()

    var fromDatabase: Boolean = false
        private set

    var isDirty: Boolean = false
        private set

    override val size: Int
        get() = _items.size

    override fun get(index: Int): XObject = _items[index]

    override fun set(index: Int, element: XObject): XObject {
        onChanging()
        return _items.set(index, element)
    }

    override fun add(index: Int, element: XObject) {
        onChanging()
        _items.add(index, element)
    }

    override fun removeAt(index: Int): XObject {
        onChanging()
        return _items.removeAt(index)
    }

    /**
     * Walks the items as they are, without loading them.
     */
    fun iteratorWithoutLoad(): Iterator<XObject> = _items.iterator()

    private fun onChanging() {
        if (owner.isLoading) {
            fromDatabase = true
        } else {
            isDirty = true
            XObject.__markDirty(owner)
        }
    }

    companion object {
        // The ids are read when called, so objects created by a save already carry their new ids.
        // They are stored as the int stream that reads back as an IntArray.
        fun __getItemIds(list: XObjectList): IntArrayOutputStream = IntArrayOutputStream(IntArray(list._items.size) { list._items[it].id })

        // Stored ids become the session's objects, which load their own values when first read.
        fun __addFromDatabase(list: XObjectList, session: XObjectSession, ids: IntArray) {
            for (id in ids) {
                list._items.add(session.getObject(id))
            }
            list.fromDatabase = true
        }
    }
}
