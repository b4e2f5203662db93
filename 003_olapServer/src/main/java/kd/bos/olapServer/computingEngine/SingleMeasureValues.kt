/*
 * Measure values that expose only one measure: reading mainMeasureIndex returns mainMeasureValue,
 * and every other index reads as undefined.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues

internal class SingleMeasureValues(
        override val count: Int, val mainMeasureIndex: Int,
        var mainMeasureValue: Any? = undefined
) : IMeasureValues {

    override fun get(measureIndex: Int): Any? = if (measureIndex == mainMeasureIndex) mainMeasureValue else undefined
}
