/*
 * Holds the shared state of one cube recovery: a lazily opened cube workspace whose sub-workspaces
 * are indexed by partition key, and a fixed thread pool for recovery subtasks. Callers look up
 * partitions with getRealWorkspace, queue work with subTask, block on waitTasks, then close to
 * stop the pool and release the workspace.
 */
package kd.bos.olapServer.backup

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace

internal class RecoveryContext(val cubePath: String) : Closeable {
  private val realWorkspaceMap = HashMap<String, AbstractCubeWorkspace>()
  private var _cubeWorkspace: CubeWorkspace? = null

  private fun initRealWorkspaceMap(workspace: CubeWorkspace) {
    for (realWorkspace in workspace.subWorkspaces)
      realWorkspaceMap[BackupConstant.getPartitionKey(realWorkspace)] = realWorkspace
  }

  fun getRealWorkspace(partitionName: String): AbstractCubeWorkspace {
    // the cube workspace is opened lazily on first lookup
    if (_cubeWorkspace == null) {
      val workspace = CubeWorkspace(this.cubePath)
      this._cubeWorkspace = workspace
      initRealWorkspaceMap(workspace)
    }

    // Throws NullPointerException when the name matches no sub-workspace key.
    return realWorkspaceMap[partitionName]!!
  }

  // one thread per known partition, capped by the processor count; at most 8 when no partitions are known
  private val threadSize: Int
    get() {
      val partitionSize = this.realWorkspaceMap.size;
      return if (partitionSize > 0) minOf(partitionSize, availableProcessors) else minOf(availableProcessors, 8)
    }

  private val _tasks = mutableListOf<Future<*>>()
  /**
   * The pool is built during construction, before any lookup fills the map, so its size is
   * min(availableProcessors, 8). For example, 16 processors give 8 threads and 4 give 4.
   */
  private val _executor = Executors.newFixedThreadPool(threadSize)

  fun subTask(task: () -> Unit) {
    val mainOlapContext = OlapContext.currentContext
    val future = _executor.submit {
      // The caller's context is captured before submit and becomes the parent of a new context on
      // the pool thread. The second lambda passes its argument to cancel on the current
      // ICancellable, if one exists.
      OlapContext.newContext(mainOlapContext, {
        task()
      }, {
        OlapContext.tryGetContext(ICancellable::class.java)?.cancel(it)
      })
    }
    _tasks.add(future)
  }

  fun waitTasks() {
    // Waits in submission order; Future.get rethrows the first failing task's exception wrapped in
    // ExecutionException.
    _tasks.forEach { it.get() }
  }

  private var _isClosed = false
  override fun close() {
    if (!_isClosed) {
      _executor.shutdown()
      // Waits at most five seconds for queued tasks, and the workspace is closed whether or not
      // they finished.
      _executor.awaitTermination(5L, TimeUnit.SECONDS)
      _cubeWorkspace?.close()
      _isClosed = true
    }
  }
}
