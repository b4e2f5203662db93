/*
 * Records AutoCloseable values passed through put into a list, returning each unchanged.
 */
package kd.bos.olapServer.common

class ManagedResourceList(private val resources: MutableList<AutoCloseable>) {
    fun <T> put(resource: T): T {
        if (resource is AutoCloseable) {
            resources.add(resource)
        }

        return resource
    }
}
