/*
 * Provides the cube function named "getFactors", which turns a dimension path into JSON that
 * describes members and their aggregation factors. execute checks the cube workspace and the path,
 * then opens a metadata writer context and splits the path into a dimension and an optional
 * member. buildFactors adds one FactorNode per member under a root node. When a member's calc
 * expression is an AggLambdaBuilder, it also adds one child node per factor. Only the root's
 * factors list is serialized, and the string is stored under "result".
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/**
 * 获取因子数据
 */
class FactorFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getFactors"

    override val description: String
        get() = Res.factorFunctionExecutorDescription

    /**
     * A new FunctionInfo is built on each read. It declares a single string parameter "path" and a
     * json "result", and is not available at OLAP level.
     */
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(this.name, this.description, supportOlapLevel = false)
            .addParameter(
                FunctionInfo.ParameterItem(
                    "path",
                    Res.factorFunctionExecutorParam_1
                )
            )
            .addResult(FunctionInfo.ResultItem("result", null, FunctionInfo.TypeJson))

    /**
     * Reads "path" before checking the workspace; a missing "path" reads as an empty string.
     */
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        val path: String = parameters.path
        val result = PropertyBag()
        // This is a cube-level function, so a null cubeWorkspace stops execution here.
        cubeWorkspace ?: throw Res.getNullPointerException(Res.factorFunctionExecutorException_1)

        if (path.isEmpty())
            throw Res.getRuntimeException(Res.factorFunctionExecutorException_2)

        // The writer context is closed when the block exits, even if it throws.
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeInfo = it.cubeBuilder
            // "维度/成员" 形式的路径拆分为维度名和成员名,无成员时取整个维度
            val pathInfo = OverrideData.parseSplitData(path).let { p ->
                if (p.size == 2)
                    // If parseSplitData yields exactly two parts, the first names the dimension
                    // and the second the member. Any other count uses the whole path as the
                    // dimension name with an empty member.
                    Pair(p[0], p[1])
                else
                    Pair(path, "")
            }

            val dimBuilder = cubeInfo.dimensions[pathInfo.first]
            val root = FactorNode(dimBuilder.name)

            if (pathInfo.second.isEmpty()) {
                dimBuilder.members.forEach { m -> buildFactors(m, root) }
            } else {
                // If tryGet finds no member, nothing is added, so root.factors stays null and the
                // JSON written is "null".
                dimBuilder.members.tryGet(pathInfo.second)?.let { m -> buildFactors(m, root) }
            }

            // The root node's own name is not written; only its child list is serialized.
            val json = JsonHelper.mapper.writeValueAsString(root.factors)
            result.result = json
        }
        return result
    }

    private fun buildFactors(m: MemberBuilder, dimNode: FactorNode) {
        val memberNode = FactorNode(
            m.name,
            storageType = m.storageType.code,
            aggShieldRule = m.aggShieldRule.let { r -> r ?: "all" }
        )

        val aggLambda = m.calcExpression as? AggLambdaBuilder
        if (aggLambda != null) {
            aggLambda.factors.forEach { fb ->
                val factorNode = FactorNode(fb.name, fb.aggOperator.code.toString())
                memberNode.addChildren(factorNode)
            }
        }
        dimNode.addChildren(memberNode)
    }

    /**
     * Reads the "path" entry of the call's parameter bag.
     */
    private val ImmutablePropertyBag.path: String
        get() = this["path"]

    /**
     * Maps the result text onto the "result" entry of the output bag.
     */
    private var PropertyBag.result: String
        get() = this["result"]
        set(value) {
            this["result"] = value
        }

}
