/*
 * Holds a read-only map of extra string properties for a command.
 */
package kd.bos.olapServer.storages.plugins

class CommandExtendContext(
    val extProperties: Map<String, String>,
)
