package kd.bos.olapServer.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.CancellableToken.withTimeout
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.defaultWorkerCount
import kd.bos.olapServer.computingEngine.AggComputingUnit
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.computingEngine.ComputingLevel
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.IDimensionFilterCollection
import kd.bos.olapServer.computingEngine.MapEntryIterator
import kd.bos.olapServer.computingEngine.SingleMeasureValues
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.computingEngine.and
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTaskV2
import kd.bos.olapServer.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTaskV2
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkerStarter
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

/**
 * Turns the expression items of a computing command into computing levels and runs the tasks of
 * each level, then writes the computed targets into the cube.
 *
 * Items are taken in command order. An item goes to the level after the last level holding an
 * earlier item it depends on: one whose targets it reads, whose factors it overwrites, or whose
 * targets it writes again. Items of one level read only what earlier levels wrote, so a level is
 * computed and written before the next one starts.
 */
class ComputingTaskBuilder(
    private val command: ComputingCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) : Closeable {
    private val cube: Cube = cubeWorkspace.metadata
    private val mainDimension: Dimension? = if (command.mainDimName.isNotEmpty()) cube.dimensions[command.mainDimName] else null
    private val mainMeasure: Measure = if (command.mainMeaName.isNotEmpty()) cube.measures[command.mainMeaName] else cube.measures[0]
    private val levels = ArrayList<ComputingLevel>()

    /**
     * Per level, the target and factor scopes of the items placed in it, used to find dependencies.
     */
    private val levelScopes = ArrayList<MutableList<Pair<IDimensionFilterCollection, List<IDimensionFilterCollection>>>>()

    /**
     * The workspace of the level being computed; close() releases it if run() did not finish.
     */
    private var _workspace: ComputingWorkspace? = null

    init {
        val executor = ComputingCommandExecutor(command, olapWorkspace, cubeWorkspace)
        for (item in command.expressionItems) {
            when (item) {
                is LambdaExpression -> addUnit(executor.getComputingUnit(item))
                is AggExpression -> {
                    val mainDim = mainDimension ?: throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_1)
                    addUnit(AggComputingUnit(cube.dimensions, item, mainDim, ComputeMode.Default))
                }
                is MultiDimensionAggExpression -> {
                    // Each item starts from the dimensions of the command filter, where no axis may lie.
                    val filterSet = command.filter.mapTo(HashSet()) { it.name }
                    val unit = MultiDimensionAggComputingUnit.getMultiAggComputingUnit(cube, item, mainDimension, filterSet)
                    // An item whose formulas were all skipped leaves an empty unit with nothing to compute.
                    if (unit.axes.isNotEmpty()) {
                        addUnit(unit)
                    }
                }
                else -> throw Res.getNotSupportedException(Res.computingCommandExecutorException_2, item::class.java.simpleName)
            }
        }
        for (level in levels) {
            level.check()
        }
    }

    private fun addUnit(unit: IComputingUnit) {
        val level = placeLevel(unit.target, unit.factors.map { it.data })
        level.add(unit)
    }

    private fun addUnit(unit: MultiDimensionAggComputingUnit) {
        val exFilters = unit.exFilters
        val level = placeLevel(toScope(unit.getTargets(), exFilters), listOf(toScope(unit.getFactors(), exFilters)))
        level.add(unit)
    }

    private fun toScope(members: Iterator<Pair<Dimension, List<Member>>>, exFilters: List<DimensionFilter>?): IDimensionFilterCollection {
        val filters = arrayOfNulls<DimensionFilter>(cube.dimensions.count)
        for ((dimension, list) in members) {
            filters[dimension.position] = DimensionFilter(dimension).apply { this.members.addAll(list) }
        }
        exFilters?.forEach { filters[it.dimension.position] = it }
        return DimensionFilterCollection.from(cube.dimensions, filters)
    }

    private fun placeLevel(target: IDimensionFilterCollection, factors: List<IDimensionFilterCollection>): ComputingLevel {
        var index = 0
        for (i in levelScopes.indices) {
            val filter = levels[i].filter
            for ((placedTarget, placedFactors) in levelScopes[i]) {
                if (overlaps(filter, target, placedTarget)
                    || factors.any { overlaps(filter, it, placedTarget) }
                    || placedFactors.any { overlaps(filter, target, it) }) {
                    index = i + 1
                    break
                }
            }
        }
        if (index == levels.size) {
            val level = ComputingLevel(cube, command)
            if (index > 0) {
                level.addDependency(levels[index - 1])
            }
            levels.add(level)
            levelScopes.add(ArrayList())
        }
        levelScopes[index].add(Pair(target, factors))
        return levels[index]
    }

    private fun overlaps(filter: DimensionFilterCollection, a: IDimensionFilterCollection, b: IDimensionFilterCollection): Boolean {
        return !(filter and a and b).isEmptyScope
    }

    fun run() {
        CancellableToken.withCancellable({
            val cancellable = OlapContext.tryGetContext(ICancellable::class.java)!!
            OlapContext.withContext(cancellable.withTimeout()) {
                for (level in levels.sortedBy { it.levelNumber }) {
                    runLevel(level)
                }
            }
        })
    }

    private fun runLevel(level: ComputingLevel) {
        val ctx = ComputingContext(cubeWorkspace, mainDimension, mainMeasure)
        val comparer = TargetKeyEqualityComparer.buildFromFilter(cube.dimensions, level.filter)
        // A level of aggregations only holds keys built from its targets and filters, so they can
        // be kept as numbers.
        if (level.count == 0 && comparer is TargetKeyEqualityComparer) {
            comparer.converter = level.getLongConverter(cube)
        }
        ctx.targetKeyComparer = comparer
        val workspace = ComputingWorkspace(ctx, level, olapWorkspace.tempPool)
        _workspace = workspace
        workspace.use {
            val shared = workspace.sharedResourceContainer
            val resources = Array(Math.max(1, defaultWorkerCount)) { shared.createComputingResource() }
            val starter = ComputingWorkerStarter(ctx, resources)
            val results = ArrayList<IComputingResultIterator>()
            if (level.count > 0) {
                computeUnits(workspace, level, starter, resources, ctx)
                shared.resetPollIndex()
                var list = shared.pollSubTargetList()
                while (list != null) {
                    results.add(list.iterator())
                    list = shared.pollSubTargetList()
                }
            }
            val multiAggUnits = level.multiAggUnits
            if (multiAggUnits.isNotEmpty()) {
                if (level.isMultiAggUnitsSmallTargetMode(cube) != null) {
                    // Few targets: every thread sums into its own temporary cube, merged at the end.
                    execute(starter, resources, ctx, GroupComputingTask(Array(multiAggUnits.size) {
                        ExistTargetMultiDimensionComputingTask(cubeWorkspace, level.filter, multiAggUnits[it], mainMeasure)
                    }))
                    execute(starter, resources, ctx, GroupComputingTask(Array(multiAggUnits.size) {
                        AggMultiDimensionComputingTask(cubeWorkspace, level.filter, multiAggUnits[it], mainMeasure)
                    }))
                    val mergeTask = MergeTask<IDimensionKeys, ComputingResult>(AggAddOrUpdateStrategy())
                    for (res in resources) {
                        mergeTask.submit(res.tempCube)
                    }
                    mergeTask.getResult()?.let { results.add(MapEntryIterator(it.iterator())) }
                } else {
                    // Many targets: the results go into the shared lists, split by target key.
                    execute(starter, resources, ctx, GroupComputingTask(Array(multiAggUnits.size) {
                        ExistTargetMultiDimensionComputingTaskV2(workspace, cubeWorkspace, level.filter, multiAggUnits[it])
                    }))
                    execute(starter, resources, ctx, GroupComputingTask(Array(multiAggUnits.size) {
                        AggMultiDimensionComputingTaskV2(workspace, cubeWorkspace, level.filter, multiAggUnits[it], mainMeasure)
                    }))
                    shared.flushAggResultList()
                    var list = shared.pollSubAggTargetList()
                    while (list != null) {
                        results.add(list.iterator())
                        list = shared.pollSubAggTargetList()
                    }
                }
            }
            // Every task is closed by now, so no query holds the cube while it is written.
            write(results)
        }
        _workspace = null
    }

    /**
     * Existing targets are listed first: their rows carry the main-cube row index and must come
     * before the same keys are added by the full and factor tasks. The units are computed once
     * every target and factor is in the target list.
     */
    private fun computeUnits(workspace: ComputingWorkspace, level: ComputingLevel, starter: ComputingWorkerStarter, resources: Array<ComputingResourceContainer>, ctx: ComputingContext) {
        val container = workspace.dependencyContainer
        val unitContainers = listOf(container.simpleUnits, container.complexUnits).filter { it.count > 0 }
        execute(starter, resources, ctx, GroupComputingTask(Array(unitContainers.size) {
            ExistTargetComputingTask(workspace, unitContainers[it])
        }))
        val collectTasks = ArrayList<ComputingTask>()
        for ((unitSequence, unit) in level.allUnit.withIndex()) {
            if (unit.computeMode == ComputeMode.Full) {
                collectTasks.add(FullComputingTask(workspace, unit, unitSequence))
            }
        }
        if (container.simpleUnits.count > 0) {
            collectTasks.add(CollectSimpleFactorTask(workspace, container.simpleUnits))
        }
        if (container.complexUnits.count > 0) {
            collectTasks.add(CollectComplexFactorTask(workspace, container.complexUnits))
        }
        execute(starter, resources, ctx, GroupComputingTask(collectTasks.toTypedArray()))
        execute(starter, resources, ctx, StandardComputingTask(workspace))
    }

    /**
     * The calling thread runs the task with the first resource container. While it runs, the
     * starter adds workers with the other containers. The task is closed when all have finished.
     */
    private fun execute(starter: ComputingWorkerStarter, resources: Array<ComputingResourceContainer>, ctx: ComputingContext, task: ComputingTask) {
        starter.reset(task)
        try {
            task.onStarting()
            OlapContext.withContext(starter) {
                task.executeJob(resources[0], ctx)
            }
        } finally {
            starter.waitWorkersAndClose()
        }
    }

    /**
     * Only the main measure is written. A target known in the main cube is updated by its row
     * index; any other target is added or updated by its key, but an empty or zero value adds no
     * new row.
     */
    private fun write(results: List<IComputingResultIterator>) {
        if (results.isEmpty()) {
            return
        }
        val strategy = ComputingWriteStrategy()
        val values = SingleMeasureValues(cube.measures.count, mainMeasure.position)
        val continueToken = CancellableToken.continueToken
        cubeWorkspace.createWriter(strategy).use { writer ->
            for (itr in results) {
                while (itr.next() && continueToken.canContinue()) {
                    val value = itr.targetValue
                    values.mainMeasureValue = value
                    val rowIndex = itr.mainCubeRowIndex
                    if (rowIndex >= 0) {
                        writer.update(rowIndex, values)
                    } else {
                        strategy.allowAdd = !OperateUtils.isDefaultValue(value)
                        writer.addOrUpdate(itr.targetKey, values)
                    }
                }
            }
            ParallelTaskManager.begin().use { writer.force() }
        }
    }

    override fun close() {
        _workspace?.close()
        _workspace = null
    }

    private class ComputingWriteStrategy : IAddOrUpdateStrategy<IMeasureValues> {
        var allowAdd = true

        override fun canAdd(): Boolean = allowAdd

        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues = newValue
    }
}
