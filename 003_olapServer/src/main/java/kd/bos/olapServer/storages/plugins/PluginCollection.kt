/*
 * Holds plugins in an immutable snapshot that is swapped by compare-and-set, so readers get a
 * consistent list and key map without locks. Writers copy the list, build a new Data, and retry
 * until the swap succeeds. A non-null key is unique in the collection. Plugins with a null key may
 * repeat and can be reached only by iteration.
 */
package kd.bos.olapServer.storages.plugins

import java.util.concurrent.atomic.AtomicReference

class PluginCollection<TPlugin: Plugin, TContext>(val context: TContext): Iterable<TPlugin> {

    private val _plugins = AtomicReference(Data<TPlugin>(ArrayList()))

    fun add(plugin: TPlugin) {
        while (true) {
            val old = _plugins.get()
            val newItems = old.items.toMutableList()
            val key = plugin.key
            // A plugin whose key already exists replaces the old one, and the old one is not
            // closed here.
            if (key != null && old.map.containsKey(key)) {
                newItems.removeIf { it.key == key }
            }
            newItems.add(plugin)
            val new = Data(newItems)
            if (_plugins.compareAndSet(old, new)) {
                break
            }
        }
    }

    fun tryGet(key: Any): TPlugin? {
        return _plugins.get().map[key]
    }

    fun <T: TPlugin> remove(key: Any): T? {
        var removedItem: TPlugin? = null
        while (true) {
            removedItem = null
            val old = _plugins.get()
            val newItems = old.items.toMutableList()
            // The scan runs from the end and takes only the last match. When nothing matches, no
            // write happens and null is returned.
            for (i in newItems.indices.reversed()) {
                if (newItems[i].key == key) {
                    removedItem = newItems.removeAt(i)
                    break
                }
            }
            val replaceIt = newItems.size != old.items.size
            val new = Data(newItems)
            if (replaceIt) {
                if (_plugins.compareAndSet(old, new)) {
                    (removedItem as? AutoCloseable)?.close()
                    break
                }
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        return removedItem as T?
    }

    fun <T: TPlugin> getOrCreate(pluginKey: Any, initializer: (TContext) -> T): T {
        val plugin = tryGet(pluginKey)
        if (plugin != null) {
            @Suppress("UNCHECKED_CAST")
            return plugin as T
        }
        val newPlugin = initializer(context)
        // require throws if the new plugin reports a different key, since it could never be found
        // by pluginKey.
        require(newPlugin.key == pluginKey)
        while (true) {
            val old = _plugins.get()
            val existsPlugin = old.map[pluginKey]
            if (existsPlugin != null) {
                (newPlugin as? AutoCloseable)?.close()
                @Suppress("UNCHECKED_CAST")
                return existsPlugin as T
            }
            val newItems = old.items.toMutableList()
            newItems.add(newPlugin)
            val new = Data(newItems)
            if (_plugins.compareAndSet(old, new)) {
                return newPlugin
            }
        }
    }

    override fun iterator(): Iterator<TPlugin> {
        // Iterates the snapshot current at call time; later changes are not seen.
        return _plugins.get().items.iterator()
    }

    internal fun close() {
        for (plugin in this) {
            (plugin as? AutoCloseable)?.close()
        }
    }

    private class Data<TPlugin: Plugin>(val items: List<TPlugin>) {
        val map: Map<Any, TPlugin>
        init {
            // Later items overwrite earlier ones with an equal key, and null keys are left out of
            // the map.
            val newDict = HashMap<Any, TPlugin>(items.size)
            for (item in items) {
                val key = item.key
                if (key != null) {
                    newDict[key] = item
                }
            }
            map = newDict
        }
    }
}
