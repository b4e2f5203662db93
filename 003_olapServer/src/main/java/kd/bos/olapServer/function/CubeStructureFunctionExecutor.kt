/*
 * Serves the getCubeStructure function, returning the current cube's metadata as JSON under
 * "cubeStructure".
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class CubeStructureFunctionExecutor : IFunctionExecutor {
    override val description: String get() = Res.CubeStructureFunctionExecutorDescription

    override val name: String get() = "getCubeStructure"

    override val functionInfo: FunctionInfo get() = FunctionInfo(name, description)
            .addResult(FunctionInfo.ResultItem("cubeStructure", null, FunctionInfo.TypeJson))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val propertyBag = PropertyBag()
        // With no cube workspace an empty string is returned rather than an error, unlike
        // getAggShieldRules, which throws.
        val s = cubeWorkspace?.metadata?.toJsonV1() ?: ""
        propertyBag.set("cubeStructure", s)
        return propertyBag;
    }

}
