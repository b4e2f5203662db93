/*
 * Serves the getCubeCount function, which reports how many cubes the OLAP workspace metadata
 * holds. The cube workspace and parameters are ignored.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class CubeCountFunctionExecutor : IFunctionExecutor {
    override val name: String get() = "getCubeCount"

    override val description: String get() = Res.CubeCountFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val propertyBag = PropertyBag()
        // The count is stored as a decimal string, for example three cubes give "3".
        propertyBag.set("cubeCount", olapWorkspace.metadata.cubes.count.toString())
        return propertyBag
    }

    /**
     * The result is declared as a long, although execute stores its string form.
     */
    override val functionInfo: FunctionInfo get() = FunctionInfo(name, description, true, false)
            .addResult(FunctionInfo.ResultItem("cubeCount", null, FunctionInfo.TypeLong))
}
