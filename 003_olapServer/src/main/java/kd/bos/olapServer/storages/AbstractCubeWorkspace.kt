/*
 * Holds one cube's storage objects on a single path: a data storage over a byte buffer provider, a
 * resource pool built on it, and a metadata storage built on the pool. A read-write lock and a
 * change version manager stay the same across rebuilds. Readers go through the getters of volatile
 * fields, and a metadata update replaces the three storage objects together.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * 立方体工作区的基类，管理数据存储、资源池和元数据存储.
 */
abstract class AbstractCubeWorkspace(_metadata: Cube, private val path: String) {
    @Volatile
    private var _dataStorage: CubeDataStorage
    /** 获取该工作区的读写锁属性对象.  */
    val dataLock: CubeDataLock
    private val _changeVersionManager: ChangeVersionManager
    @Volatile
    private var _resourcePool: CubeResourcePool
    @Volatile
    private var _metadataStorage: CubeMetadataStorage
    @Volatile
    private var _metadata: Cube

    val metadata: Cube
        get() = this._metadata

    val dataStorage: CubeDataStorage
        get() {
            return this._dataStorage
        }

    val resourcePool: CubeResourcePool
        get() {
            return this._resourcePool
        }

    /** 获取元数据缓存对象.  */
    val metadataStorage: CubeMetadataStorage
        get() {
            return this._metadataStorage
        }

    init {
        this._metadata = _metadata
        // Order matters here: the resource pool needs the data storage, and the metadata storage
        // needs the pool.
        this._dataStorage = CubeDataStorage(this._metadata, DefaultByteBufferProvider(this.path), false)
        this.dataLock = CubeDataLock()
        this._changeVersionManager = ChangeVersionManager()
        this._resourcePool = CubeResourcePool(this._dataStorage, this._changeVersionManager)
        this._metadataStorage = CubeMetadataStorage(this.resourcePool, this.path, this._dataStorage)
    }

    internal val inputRowList: InputRowList
        get() = this.resourcePool.inputRowList

    /**
     * 获取当前总行数.
     */
    val rowCount: Int
        get() = this.resourcePool.rowCount

    /**
     * Builds a new data storage, pool and metadata storage for the new cube on the same path
     * before closing the old pool. It then bumps the change version and publishes the new objects.
     * The name check keeps a workspace bound to one cube, and the method takes no lock itself.
     */
    fun onMetadataUpdated(newMetadata: Cube) {
        require(newMetadata.name == this._metadata.name)
        this._metadata = newMetadata
        val dataStorage = CubeDataStorage(newMetadata, DefaultByteBufferProvider(this.path), false)
        val resourcePool = CubeResourcePool(dataStorage, this._changeVersionManager)
        val metadataStorage = CubeMetadataStorage(resourcePool, this.path, dataStorage)
        this._resourcePool.close()
        this._changeVersionManager.updateChangeVersion()
        this._dataStorage = dataStorage
        this._resourcePool = resourcePool
        this._metadataStorage = metadataStorage
    }

    /**
     * 进行垃圾回收.
     */
    fun gc(metadataLock: ICubeMetadataLock) {
        this.resourcePool.gc(metadataLock, this.dataLock)
    }

    fun createSelectorContext(): SelectorContext {
        return SelectorContext(this.resourcePool)
    }

    /**
     * 在写锁保护下释放所有占用的资源.
     */
    fun close() {
        // Closing under the write lock keeps the pool from being released while a holder of the
        // read lock is still using it.
        this.dataLock.writeLock.use {
            this.resourcePool.close()
        }
    }
}
