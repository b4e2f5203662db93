/*
 * Supplies the base optimizer with four rewrite steps by index: two passes that remove Full and
 * Empty filters, then removal of emptied containers, then merging of filters on the same
 * dimension.
 */
package kd.bos.olapServer.query.match

import kd.bos.olapServer.query.models.AbstractModelOptimizer
import kd.bos.olapServer.query.models.Filter

internal class MatchModelOptimizer(filter: Filter?) : AbstractModelOptimizer(filter) {

    override val stepCount: Int get() = 4

    override fun getStep(stepIndex: Int): (Filter) -> ReplaceResult {
        return when (stepIndex) {
            0 -> ::removeFullEmptyFilterStep
            1 -> ::removeFullEmptyFilter2Step
            2 -> ::removeEmptyContainerStep
            3 -> ::mergeSameDimensionStep
            else -> throw IndexOutOfBoundsException()
        }
    }

}
