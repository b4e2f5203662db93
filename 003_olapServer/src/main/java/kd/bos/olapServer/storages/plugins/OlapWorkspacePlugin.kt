/*
 * Base type for plugins that are bound to a whole OLAP workspace context.
 */
package kd.bos.olapServer.storages.plugins

abstract class OlapWorkspacePlugin(val context: OlapWorkspacePluginContext): Plugin()
