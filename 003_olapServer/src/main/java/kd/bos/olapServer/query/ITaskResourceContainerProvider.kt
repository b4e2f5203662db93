/*
 * Supplies one TaskResourceContainer for the current thread and one shared container.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.storages.pools.TaskResourceContainer

internal interface ITaskResourceContainerProvider {

    val currentThreadResourceContainer: TaskResourceContainer

    val sharedResourceContainer: TaskResourceContainer
}
