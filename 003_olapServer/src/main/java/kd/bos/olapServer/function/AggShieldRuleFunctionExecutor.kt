/*
 * Serves the getAggShieldRules function, returning a cube's aggregation shield rules as a JSON
 * string under "result". A cube workspace is required; without one the executor throws before
 * storage is touched. The rules are read from the cube builder of a writer context opened on the
 * metadata storage.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class AggShieldRuleFunctionExecutor : IFunctionExecutor {
    override val name: String get() = "getAggShieldRules"

    override val description: String get() = Res.AggShieldRuleFunctionExecutorDescription

    override val functionInfo: FunctionInfo get() =
            FunctionInfo(name, description)
                    .addResult(FunctionInfo.ResultItem("result", null, FunctionInfo.TypeJson))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val propertyBag = PropertyBag()
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.FactorFunctionExecutorException_1);
        }
        // use closes the writer context once serialization is done, including when it throws.
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder;
            val s = JsonHelper.mapper.writeValueAsString(cubeBuilder.aggShieldRules);
            propertyBag.set("result", s);
        }
        return propertyBag
    }

}
