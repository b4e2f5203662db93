/*
 * Runs the computing units over sub target lists polled from a shared workspace container, writing
 * each unit's main measure value back into the list entry it came from. onStarting flushes the
 * shared target list before any job runs. Each executeJobCore call then keeps polling until the
 * container returns null, so several jobs can drain the same container. For each entry, the scope
 * is switched to that entry's unit, target key and factors before the unit executes.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.tools.Res

class StandardComputingTask(private val computingWorkspace: ComputingWorkspace) : ComputingTask() {

    override fun onStarting() {
        super.onStarting()
        computingWorkspace.sharedResourceContainer.targetList.flush()
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {

        var targetList = this.computingWorkspace.sharedResourceContainer.pollSubTargetList()
        val continueToken = CancellableToken.continueToken
        while (targetList!=null) {
            val scope = res.getScope()
            val source = targetList.iterator()
            val units = this.computingWorkspace.dependencyContainer
            // The cancel check is made per entry; once it says stop, the rest of this list is
            // skipped.
            while (source.next() && continueToken.canContinue()) {
                val targetKey = source.targetKey
                val unit = units[source.calcUnitId]
                scope.switch(unit, targetKey, source.factorArray)
                val mainMeasureValue = execute(unit, scope)
                targetList.updateTargetValue(source.index, mainMeasureValue)

            }
            ctx.factorCount.addAndGet(targetList.factorCount.toLong())

            targetList = this.computingWorkspace.sharedResourceContainer.pollSubTargetList()
        }
    }

    private fun execute(unit: IComputingUnit, scope: IComputingScope): Any? {
        try {
            val result = unit.execute(scope)
            // The undefined marker is written back as null.
            if (result === undefined) {
                return null
            } else {
                return result
            }
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.ComputingTaskException_1, unit, ex.message, ex)
        }

    }
}
