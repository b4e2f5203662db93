/*
 * Holds the resources of one worker: a temporary result cube created on first request and a
 * computing scope over the context's cube and main dimension, both reused by later calls. Closing
 * releases only the temp cube.
 */
package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingScope
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.tempStorages.TempCubeStorage

class ComputingResourceContainer(private val ctx: ComputingContext, private val tempStorage: TempCubeStorage) : Closeable {
    private var _tempCube: IMutableDictionary<IDimensionKeys, ComputingResult>? = null
    private var _tempCubeMeasure: Measure? = null

    fun getTempCube(measure: Measure): IMutableDictionary<IDimensionKeys, ComputingResult> {

        val r = _tempCube
        if (r == null) {
            val cube = tempStorage.createCube(measure, ctx.targetKeyComparer)
            _tempCube = cube
            _tempCubeMeasure = measure
            return cube
        } else {
            // One container serves a single measure; asking again with a different measure fails
            // this require with IllegalArgumentException.
            require(_tempCubeMeasure == measure)
            return r
        }
    }

    /**
     * Null until getTempCube has been called at least once.
     */
    val tempCube: IMutableDictionary<IDimensionKeys, ComputingResult>?
        get() = _tempCube

    private var _scope: ComputingScope? = null

    fun getScope(): ComputingScope {
        var scope = _scope
        if (scope == null) {
            scope = ComputingScope(ctx.cube, ctx.mainDimension)
            _scope = scope
        }
        return scope
    }

    /**
     * The scope is not closed here, and the temp cube is closed only if its implementation is
     * Closeable.
     */
    override fun close() {
        (_tempCube as? Closeable)?.close()
    }
}
