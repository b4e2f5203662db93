package kd.bos.olapServer.storages.plugins

/**
 * Abstract base class for a plugin.
 * The plugin is identified with a key when added to a [PluginCollection].
 * If two plugins have the same key, only the last one added will be used.
 */
abstract class Plugin {
    /**
     * A key identifying the plugin.
     * The key should be unique. Otherwise the previous usage plugin will be replaced.
     */
    open val key: Any?
        get() = null

    /**
     * Whether the plugin is enabled or not.
     */
    open val enabled: Boolean
        get() = true
}
