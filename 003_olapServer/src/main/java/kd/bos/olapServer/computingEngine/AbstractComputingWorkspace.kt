/*
 * Base class for computing workspaces. Per-thread resources created by subclasses share one cached
 * buffer provider and one temporary cube storage. Each resource made through
 * createComputingResource is queued so that close can close it. Closing happens once, and later
 * calls do nothing.
 */
package kd.bos.olapServer.computingEngine

import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.tempStorages.TempCubeStorage

abstract class AbstractComputingWorkspace<TResource : Closeable>(cube: Cube, resourcePool: ByteBufferResourcePool)
    :Closeable{
    protected val bufferProvider = CachedByteBufferProvider(resourcePool);
    val tempCubeStorage = TempCubeStorage(cube, bufferProvider as IByteBufferProvider);
    /**
     * The concurrent queue lets several threads register resources at the same time; only
     * resources created through createComputingResource are tracked here.
     */
    private val _resources = ConcurrentLinkedQueue<TResource>();
    private var _isClosed = false
    fun createComputingResource():TResource{
        val res = createThreadResource();
        _resources.offer(res);
        return res;
    }

    abstract protected fun createThreadResource() : TResource;

    val loadedResources:Iterator<TResource>
        get(){
            return _resources.iterator();
        }
    protected val resourceCount: Int
        get(){
            return _resources.size
        }

    val isClosed:Boolean
    get(){
        return this._isClosed;
    }

    /**
     * The queue is not cleared, so loadedResources still iterates the closed resources afterwards.
     */
    override fun close() {
        if(!this._isClosed) {
            for (elem in _resources) {
                elem.close();
            }
            this._isClosed = true;
        }
    }
}
