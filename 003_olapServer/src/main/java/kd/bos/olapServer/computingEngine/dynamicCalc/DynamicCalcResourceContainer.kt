/*
 * Holds at most one temporary dynamic-calculation cube, created lazily from the temp storage on
 * first request and closed together with the container.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.tempStorages.TempCubeStorage

class DynamicCalcResourceContainer(private val tempStorage: TempCubeStorage) : Closeable {
    private var _tempCube: IMutableDictionary<IDimensionKeys, Any?>? = null
    private var _tempCubeMeasure: Measure? = null
    /**
     * The first call fixes the measure and comparer. Later calls must pass an equal measure or
     * require throws IllegalArgumentException, and their comparer is ignored.
     */
    fun getTempCube(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): IMutableDictionary<IDimensionKeys, Any?> {
        val theTempCube = _tempCube
        return if (theTempCube == null) {
            tempStorage.createDynamicCalcCube(measure, comparer)
                .also { _tempCube = it; _tempCubeMeasure = measure }
        } else {
            require(_tempCubeMeasure == measure)
            theTempCube
        }
    }

    /**
     * Null until getTempCube has been called.
     */
    val tempCube: IMutableDictionary<IDimensionKeys, Any?>?
        get() = _tempCube

    override fun close() {
        // The cube is closed only if it implements Closeable.
        if (_tempCube is Closeable) {
            (_tempCube as? Closeable)?.close()
        }
    }
}
