/*
 * Lets a caller mark specific cube cells so that every write to them stalls for twenty seconds,
 * making the slow command visible in the performance log. The workspace plugin registers the
 * setTraceCells function when it is constructed. Running that function finds or creates the
 * per-cube CubeHolmesPlugin and passes it the cell text. That plugin parses the text into a set of
 * dimension keys. Whenever an input row writer is being created, it registers a HolmesDataObserver
 * over that set, but only if the set is non-empty.
 */
package kd.bos.olapServer.plugins

import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.verify
import kd.bos.olapServer.function.FunctionInfo
import kd.bos.olapServer.function.PluginFunctionExecutor
import kd.bos.olapServer.storages.ICubeDataObserverFactory
import kd.bos.olapServer.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

class Holmes(context: OlapWorkspacePluginContext) : OlapWorkspaceBasicPlugin<Holmes.CubeHolmesPlugin>(context, true) {
    init {
        // Registered once per workspace plugin, so setTraceCells can be called even before any
        // cube plugin exists.
        context.registerFunctionExecutor(Holmes.SetTraceCellsFunctionExecutor())
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeHolmesPlugin = CubeHolmesPlugin(context)

    /**
     * Returns the same class object used by CubeHolmesPlugin.key and by the companion helpers, so
     * all three refer to one key.
     */
    override val cubePluginKey: Any get() {
        return pluginKey
    }

    class CubeHolmesPlugin(ctx: CubeWorkspacePluginContext) : CubeWorkspacePlugin(ctx) {
        override val key: Any? get() {
            return pluginKey
        }

        private var _traceCellsString = ""
        private var _traceCells = HashSet<IDimensionKeys>()

        var traceCellsString: String
            get() = _traceCellsString
            set(value) {
                // The whole text is parsed into a fresh set before either field is assigned, so if
                // parsing throws partway, the previous string and set stay in place.
                val traceCells = HashSet<IDimensionKeys>()
                if (value.isNotBlank()) {
                    // Cells are comma separated; the members of one cell are tab separated in dimension order
                    value.splitToSequence(',').forEach { cellText ->
                        val row = context.createInputRow()
                        // Position in the cell text picks the dimension: for "A\tB", A is set on
                        // dimension 0 and B on dimension 1.
                        cellText.splitToSequence('\t').forEachIndexed { dimIndex, memberText ->
                            val dimName = row.getDimensionName(dimIndex)
                            row.setDimensionValue(dimName, memberText)
                        }
                        row.keys.verify()
                        traceCells.add(row.keys)
                    }
                }
                // Blank input such as spaces is stored as an empty string, which tryGetHolmes
                // treats as not tracing.
                _traceCellsString = if (value.isNotBlank()) value else ""
                // The set is swapped rather than mutated, so observers already handed out keep the
                // set they were built with.
                _traceCells = traceCells
            }

        private fun createDataObserver(): HolmesDataObserver? {
            // An empty set yields no observer, so writers created after tracing is cleared carry
            // no check.
            return if (_traceCells.isEmpty()) null else HolmesDataObserver(_traceCells)
        }

        init {
            // Evaluated each time a writer is created, so a new trace set only affects writers
            // created afterwards.
            ctx.inputRowWriterCreating += { _, e ->
                createDataObserver()?.let { e.registerObserverFactory(it) }
            }
        }
    }

    class HolmesDataObserver(private val traceCells: HashSet<IDimensionKeys>) : IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>, ICubeDataObserverFactory {
        // Stalls writes to traced cells so the responsible command stands out in the performance log
        private fun scout(cell: IDimensionKeys) {
            if (traceCells.contains(cell)) {
                // Blocks the writing thread for 20000 ms on each add or update of a traced key.
                Thread.sleep(20000)
            }
        }

        override fun onForce() {
        }

        override fun onAdded(addIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
            scout(key)
        }

        override fun onUpdated(updateIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
            scout(key)
        }

        override fun create(cubeId: Int, partitionId: Int, tid: Long): IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>? {
            // One instance serves every cube, partition and transaction id, all sharing one trace
            // set.
            return this
        }
    }

    class SetTraceCellsFunctionExecutor : PluginFunctionExecutor() {

        override val functionInfo: FunctionInfo get() = FunctionInfo(name, description, false, true)
                .addParameter(FunctionInfo.ParameterItem("cells", "要跟踪的维度组合，使用web查询界面的结果复制其维度组合(不要包含度量值),使用英文的逗号分隔多个单元格。",
                        FunctionInfo.TypeString, true, false))

        override fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            val cells = parameters["cells"]
            // Requires a non-null cubeContext. A null result means either no plugin exists or the
            // stored one has an empty string, so clearing only touches a plugin that is currently
            // tracing.
            var plugin = cubeContext!!.tryGetHolmes()
            if (cells.isBlank()) {
                plugin?.traceCellsString = ""
            } else {
                if (plugin == null)
                    // Also reached when a plugin exists but is idle; the lambda builds a
                    // CubeHolmesPlugin if none is stored under pluginKey.
                    plugin = cubeContext.getOrCreateHolmes()
                plugin.traceCellsString = cells
            }
            // Returns an empty bag because the function produces no result values.
            return PropertyBag()
        }

        override val description: String get() = "跟踪一批单元格的变化，如果单元格变动对应的命令执行时间需要20秒，通过性能日志找到他。"

        override val name: String get() = "setTraceCells"
    }

    companion object {
        private val pluginKey = CubeHolmesPlugin::class.java

        private fun CubeWorkspacePluginContext.getOrCreateHolmes(): CubeHolmesPlugin
                = this.plugins.getOrCreate(pluginKey) { ctx -> CubeHolmesPlugin(ctx) }

        fun CubeWorkspacePluginContext.tryGetHolmes(): CubeHolmesPlugin? {
            // A stored value of another type counts as absent because of the safe cast.
            val plugin = this.plugins.tryGet(pluginKey) as? CubeHolmesPlugin
            if (plugin != null && plugin.traceCellsString.isNotEmpty())
                return plugin
            return null
        }
    }
}
