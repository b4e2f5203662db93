/*
 * Keeps a list of named builder views over raw XObjects and lets callers add, look up, test and
 * remove entries by name. Lookups scan the list until buildNameIndexes is called. After that they
 * use a NamedMap filled from the current items, and add refuses to run.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.NamedMap
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer.tools.Res

open class MetadataBuilderCollection<E>(
        items: XObjectList,
        viewCreator: (xObj: XObject) -> E
) : XObjectViewList<E>(items, viewCreator) where E : IXObjectView, E : INamedBuilder {

    private var _nameIndexes: NamedMap<E>? = null

    fun add(name: String): E {
        // Once the name index exists, adding is rejected because the index is built only once and
        // would not contain the new entry.
        require(_nameIndexes == null)
        // The new XObject comes from the owning session when there is one; otherwise a standalone
        // XObject is created.
        val newItem = this.viewCreator((items.owner.session?.createObject() ?: XObject()))
        newItem.name = (name)
        // The hook runs after the name is set but before the item joins the list, so a subclass
        // sees the new entry's name while the list still lacks it.
        onAdding(name, newItem)
        add(newItem)
        return newItem
    }

    open fun onAdding(name: String, newItem: E) {

    }

    operator fun get(name: String): E {
        return tryGet(name)
                ?: when (val parentName = getParentName()) {
                    // With no parent name, the error mentions only the missing name; subclasses
                    // that override getParentName get the message that also names the parent.
                    null -> throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_1, name)
                    else -> throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, parentName, name)
                }
    }

    fun tryGet(name: String): E? {
        val indexes = _nameIndexes
        return when (indexes != null) {
            true -> indexes.tryGet(name)
            else -> find { NamedMap.isMe(it, name) }
        }
    }

    protected open fun getParentName(): String? {
        return null
    }

    fun buildNameIndexes() {
        if (_nameIndexes == null)
            _nameIndexes = NamedMap<E>(size).apply { addAll(this@MetadataBuilderCollection) }
    }

    fun contains(name: String): Boolean {
        return tryGet(name) != null
    }

    fun remove(name: String): Boolean {
        return items.removeIf { NamedMap.isMe(this.viewCreator(it), name) }
    }
}
