/*
 * Holds one container per backing file and gives access to them by index, creating new containers
 * on demand past the current end. Subclasses build each container through getOrAddContainerCore,
 * usually by opening files with createResource. The first and last containers are cached for fast
 * access. Clone constructors share the unchanged containers with the source, replace its last one,
 * and pick up files added since. The file provider's count cache is cleared whenever containers
 * may have added files.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import java.io.Closeable

import kd.bos.olapServer.collections.IBigListProvider
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

abstract class AbstractBigListProvider <TContainer : Any> : IBigListProvider<TContainer>, IDataContainer {

    constructor(files: AbstractBigListFileProvider, isReadOnly: Boolean) {
        this._files = files
        this._bufferProvider = files.bufferProvider
        this._isReadOnly = isReadOnly
        this._containerCount = files.containerCount
        // No files yet: a read-only list cannot start empty, while a writable one starts with
        // container 0 and drops the cached count of zero, since that file will now be made.
        if (this._containerCount == 0) {
            if (isReadOnly) {
                throw NotSupportedException()
            }
            this._containerCount = 1
            files.clearCache()
        }

        this._containers = Array(this._containerCount){
            getOrAddContainerCore(it)
        }
        this._firstContainer = getContainer(0)
        this._lastContainerIndex = this._containerCount - 1
        this._lastContainer = getContainer(_lastContainerIndex)
    }

    protected constructor(cloneObj: AbstractBigListProvider<TContainer>, newContainerCount: Int = -1) {
        this._files = cloneObj._files
        this._bufferProvider = cloneObj._bufferProvider
        this._isReadOnly = cloneObj._isReadOnly

        // With no count given, the scan starts at the source's count, so it counts any files
        // created since the source was built.
        this._containerCount = if (newContainerCount < 0) _files.getNextContainerCount(cloneObj._containerCount) else newContainerCount

        this._containers = Array(this._containerCount){
            // Containers before the source's last one are shared by reference, so closing either
            // object closes them for both.
            if(it in 0 until cloneObj._containerCount - 1){
                cloneObj.getContainer(it)
            }
            else if (it == cloneObj._containerCount - 1){
                // The source's last container may still be growing, so it is cloned rather than
                // shared.
                safeClone(cloneObj, it)
            }
            else{
                getOrAddContainerCore(it)
            }
        }

        this._firstContainer = getContainer(0)
        this._lastContainerIndex = this._containerCount - 1
        this._lastContainer = getContainer(_lastContainerIndex)
    }

    /**
     * Adopts the given array as is; it must hold at least one container.
     */
    protected constructor(cloneObj: AbstractBigListProvider<TContainer>, newContainers: Array<Any>) {
        this._files = cloneObj._files
        this._bufferProvider = cloneObj._bufferProvider
        this._isReadOnly = cloneObj._isReadOnly
        this._containerCount = newContainers.size
        this._containers = newContainers
        this._firstContainer = getContainer(0)
        this._lastContainerIndex = this._containerCount - 1
        this._lastContainer = getContainer(_lastContainerIndex)
    }

    override fun getContainer(containerIndex: Int): TContainer {
        return _containers[containerIndex] as TContainer
    }

    protected fun safeClone(cloneObj: AbstractBigListProvider<TContainer>, containerIndex: Int):TContainer{
        val oldContainer = cloneObj.getContainer(containerIndex)
        // A container that cannot be cloned is closed and reopened, so the source object can no
        // longer use it after this.
        return if (oldContainer is ICloneable<*>){
            oldContainer.clone() as TContainer
        }
        else{
            if (oldContainer is Closeable) { oldContainer.close() }
            getOrAddContainerCore(containerIndex)
        }
    }

    protected abstract fun getOrAddContainerCore(containerIndex: Int): TContainer

    protected fun createResource(containerIndex: Int): IByteBufferResource {
        return _bufferProvider.getOrCreate(_files.getPath(containerIndex, _files.fileName, _files.fileExt), _isReadOnly)
    }

    protected fun createResource(containerIndex: Int, fileName: String): IByteBufferResource {
        return _bufferProvider.getOrCreate(_files.getPath(containerIndex, fileName, _files.fileExt), _isReadOnly)
    }

    protected fun createResource(containerIndex: Int, fileName: String, fileExt: String): IByteBufferResource {
        return _bufferProvider.getOrCreate(_files.getPath(containerIndex, fileName, fileExt), _isReadOnly)
    }

    override fun getOrAddContainer(containerIndex: Int) : TContainer{
        // Fast path for the most common request, the last container.
        return if (containerIndex == _lastContainerIndex){
            _lastContainer
        }
        else if (containerIndex !in 0 until _containerCount){
            // copyOf pads with nulls up to the new size, and the loop fills every new slot; for
            // example, with a count of 2 and index 4, containers 2, 3 and 4 are created and the
            // last index becomes 4.
            val newContainers =  _containers.copyOf(containerIndex + 1)
            for (index in _containerCount .. containerIndex){
                newContainers[index] = getOrAddContainerCore(index)
            }
            // New containers may have created files, so the cached file count is stale.
            _files.clearCache()
            _containers = newContainers.requireNoNulls()
            _containerCount = _containers.size
            _lastContainerIndex = _containerCount - 1
            _lastContainer = getContainer(_lastContainerIndex)
            _lastContainer;
        }
        else{
            getContainer(containerIndex)
        }
    }

    private var _containers: Array<Any>
    private var _containerCount: Int
    /**
     * Set once at construction and not moved by getOrAddContainer.
     */
    private val _firstContainer: TContainer
    private var _lastContainer: TContainer
    private val _files: AbstractBigListFileProvider
    private val _bufferProvider: IByteBufferProvider
    private val _isReadOnly: Boolean
    private var _lastContainerIndex: Int

    override val firstContainer: TContainer get() = _firstContainer;

    override val lastContainer: TContainer get() = _lastContainer

    override val containerCount: Int get() = _containerCount

    internal abstract fun clone(newContainerCount: Int): AbstractBigListProvider<TContainer>

    val isReadOnly: Boolean get() = _isReadOnly

    protected val fileProvider: AbstractBigListFileProvider get() = _files

    /**
     * Only containers that implement Closeable are closed; others are left alone.
     */
    override fun close() {
        _containers.forEach {
            if (it is Closeable){
                it.close()
            }
        }
    }

    /**
     * Flushes only containers that are themselves IDataContainer.
     */
    override fun force() {
        _containers.forEach {
            if (it is IDataContainer){
                it.force()
            }
        }
    }

    /**
     * Shows the path of container 0 as the list's identity.
     */
    override fun toString(): String {
        return _files.getPath(0)
    }


}
