/*
 * Manages a cube's metadata store behind one read/write lock. On the first storage access, the
 * store is created once, taking over an existing cube.json if there is one. Writer contexts hold
 * the write lock until they are closed. build runs under the read lock and uses the builder from
 * the last save if one is waiting, otherwise it loads from read-only storage. Subclasses supply
 * how storage is opened, created and detected.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer.common.Version
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.FileFormatChecker
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

public abstract class MetadataDatabase(protected val path: String) : Closeable ,IMetadataDatabase{

    /**
     * Paired with the synchronized block in init so that creation runs at most once, while later
     * calls skip the lock.
     */
    @Volatile
    private var _isInit = false
    private val _lock = ReentrantReadWriteLock()
    /**
     * Set by onSaved and taken and cleared by the next build, so a saved builder is built only
     * once.
     */
    private var _lastCubeBuilder: CubeBuilder? = null
    /**
     * The last cube from build, which createWriterContext uses as its starting point instead of
     * loading everything from storage.
     */
    private var _lastCube: Cube? = null
    @Volatile
    private var _isClosed = false

    protected abstract fun open(isReadonly:Boolean): XObjectStorage
    protected abstract fun createDatabaseCore(existCubeBuilder: CubeBuilder?)
    protected abstract fun existDatabase(): Boolean

    private fun getStorage(isReadonly:Boolean): XObjectStorage {
        require(!_isClosed)

        if(!_isInit){
            init()
        }

        return open(isReadonly)
    }

    private fun init(){
        synchronized(this){
            if (_isInit)
                return

            if (!existDatabase())
                createDatabase()

            _isInit = true
        }
    }

    /**
     * Checks the old cube.json version, reads and repairs the builder, hands it to
     * createDatabaseCore, moves the old file aside and then writes a small version marker in its
     * place.
     */
    protected open fun createDatabase() {
        FileTools.autoMakeDir(this.path)
        val jsonFile = Paths.get(this.path, IMetadataDatabase.CubeJsonFileName).toFile()
        val existCubeBuilder: CubeBuilder? = if (jsonFile.exists()) {
            checkMetadataVersionFromCubeJson(jsonFile)
            val mapper = JsonHelper.mapper
            val cube = mapper.reader(CubeBuilder::class.java).readValue<CubeBuilder>(jsonFile)
            FileFormatChecker(jsonFile.parent, cube).repair()
            cube
        }
        else {
            null
        }

        this.createDatabaseCore(existCubeBuilder)
        if (existCubeBuilder != null) {
            // move the old cube.json aside under the first free backup name
            var n = 0
            // Tries cube.json.old, then cube.json.old1 and so on, stopping at the first name that
            // does not exist and accepts the rename. For example, if .old and .old1 exist, the
            // file becomes cube.json.old2.
            while (File(jsonFile.parent, "cube.json.old" + if (n == 0) "" else "$n").let { f ->
                        if (f.exists())
                            true
                        else
                            !jsonFile.renameTo(f)
                    }) {
                if (++n >= 100) {
                    throw RuntimeException("too much cube.json.old !")
                }
            }
        }
        // The marker holds only metadataVersion, which is the short form that
        // checkMetadataVersionFromCubeJson reads back.
        jsonFile.writeText("{\"metadataVersion\": \"" + Cube.metadataRequireServerMinVersion + "\"}")
    }

    /**
     * Ownership of both the write lock and the storage passes to the returned context, and only
     * its close releases them. If setup fails, both are released here before the exception is
     * rethrown.
     */
    override fun createWriterContext(): IMetadataWriterContext {
        val writeLock = _lock.writeLock()
        writeLock.lock()
        var storage: XObjectStorage? = null
        try {
            storage = this.getStorage(false)
            val cubeBuilder = tryGetCubeBuilderFromLastBuild(storage) ?: getCubeBuilderFromDB(storage)
            val session = cubeBuilder.x.session!!
            return MetadataWriterContext(cubeBuilder, session, storage, writeLock, this)
        }
        catch (ex: Exception) {
            storage?.close()
            writeLock.unlock()
            throw ex
        }
    }

    protected open fun onSaved(ctx: IMetadataWriterContext, builder: CubeBuilder, storage: XObjectStorage)
    {
        _lastCubeBuilder = builder
    }

    override fun build(): Cube {
        val readLock = this._lock.readLock()
        readLock.lock()
        var storage: XObjectStorage? = null
        try {
            // Read-only storage is opened only when no saved builder is waiting, and the finally
            // block closes it.
            val cubeBuilder = this._lastCubeBuilder?.also { _lastCubeBuilder = null }
                    ?: getCubeBuilderFromDB(getStorage(true).also { storage = it })
            return cubeBuilder.build().also { _lastCube = it }
        }
        finally {
            storage?.close()
            readLock.unlock()
        }
    }

    private fun getCubeBuilderFromDB(storage: XObjectStorage): CubeBuilder {
        val xRootObj=XObjectSession.loadAll(storage).getOrCreateObject(CubeBuilder.RootName)
        return CubeBuilder(xRootObj)
    }

    /**
     * Wraps the last built cube in a new builder attached to a fresh session on the writable
     * storage.
     */
    private fun tryGetCubeBuilderFromLastBuild(storage: XObjectStorage): CubeBuilder? {
        return _lastCube?.let { lastCube ->
            val session = storage.createSession()
            CubeBuilder(lastCube).also {
                session.addObjectOnOpen(it.x)
            }
        }
    }

    /**
     * Holding the write lock means no writer context or build can run while the files are copied.
     */
    override fun copyTo(targetPath: String) {
        val writeLock = this._lock.writeLock()
        writeLock.lock()
        try {
            for (file in this.fileNames) {
                val source = Paths.get(this.path, file).toFile()
                val target = Paths.get(targetPath, file).toFile()
                source.copyTo(target)
            }
        }
        finally {
            writeLock.unlock()
        }
    }

    /**
     * Only sets the flag, but it waits for the write lock, so it blocks until open writer contexts
     * and running builds finish. After that, getStorage fails its require.
     */
    override fun close() {
        if(!_isClosed){
            val writeLock = _lock.writeLock()
            writeLock.lock()
            try {
                _isClosed = true
            }
            finally {
                writeLock.unlock()
            }
        }
    }

    private class MetadataWriterContext(
            override val cubeBuilder: CubeBuilder,
            private val session: XObjectSession,
            private val storage: XObjectStorage,
            private val writeLock: ReentrantReadWriteLock.WriteLock,
            private val db: MetadataDatabase
    ) : Closeable ,IMetadataWriterContext
    {
        private var _isClosed = false

        override val isClosed: Boolean
            get() = this._isClosed

        // Repeated calls do nothing. The write lock must be unlocked by the thread that took it in
        // createWriterContext.
        override fun close(){
            if (!_isClosed){
                storage.close()
                writeLock.unlock()
                _isClosed = true
            }
        }

        override fun save() {
            session.save()
            db.onSaved(this, cubeBuilder, this.storage)
        }
    }

    public companion object{
        /**
         * Throws when the version in the marker file is newer than this server, using 5.3 when the
         * current version is unknown. The check is skipped when the file size is outside 28 to 34
         * bytes, when the key is missing or when parsing fails.
         */
        public fun checkMetadataVersionFromCubeJson(jsonFile: File) {
            val currentServerVersion = Version.currentVersion ?: Version(5, 3)
            val metadataVersion = try {
                jsonFile.length().let { fileSize ->
                    if(28<=fileSize && 35>fileSize)
                    {
                        jsonFile.readText().let { txt ->
                            if (txt.contains("metadataVersion")) {
                                val obj = JsonHelper.mapper.readValue(txt, TempCubeJson::class.java)
                                Version.createVersion(obj.metadataVersion)
                            }
                            else{
                                null
                            }
                        }
                    }
                    else{
                        null
                    }
                }
            }
            catch (ex: Exception) {
                null
            }
            // A null version compares as 0, so an unreadable or full cube.json never throws here.
            if (metadataVersion?.compareTo(currentServerVersion)?:0>0){
                throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, currentServerVersion, metadataVersion)
            }
        }

        @Suppress("unused")
        private class TempCubeJson{
            public var metadataVersion: String = ""
        }
    }
}
