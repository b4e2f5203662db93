package kd.bos.olapServer.common

/**
 * Runs block over a resource list; on an Exception, it closes every collected resource and
 * rethrows.
 */
fun <T> createManagedResource(block: ManagedResourceList.() -> T): T {
    val list = mutableListOf<AutoCloseable>()
    try {
        return ManagedResourceList(list).block()
    } catch (ex: Exception) {
        list.forEach { it.close() }
        throw ex
    }
}
