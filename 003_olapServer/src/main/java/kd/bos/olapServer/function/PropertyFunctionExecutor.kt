/*
 * Implements the getProperties function, which copies a cube's metadata properties into a new bag
 * and returns it. At OLAP level (no cube workspace), the cube is found by the "path" parameter. At
 * cube level, the given cube's properties are returned only when path is empty. Any other
 * combination returns an empty bag.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class PropertyFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getProperties"

    override val description: String
        get() = Res.propertyFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val path = getPath(parameters)
        val propertyBag = PropertyBag()
        if (cubeWorkspace == null) {
            if (path.isNotEmpty())
                olapWorkspace.getCubeWorkspace(path).metadata.properties.copyTo(propertyBag)
        } else {
            val metadata = cubeWorkspace.metadata
            if (path.isEmpty()) {
                metadata.properties.copyTo(propertyBag)
            }
        }

        return propertyBag
    }

    /**
     * A missing "path" reads as an empty string.
     */
    private fun getPath(parameters: ImmutablePropertyBag): String = parameters["path"]


    override val functionInfo: FunctionInfo
        get() {
            // Declares "path" as the only parameter, and marks the function as callable at OLAP
            // level.
            val info = FunctionInfo(name, description, supportOlapLevel = true)
            return info.addParameter(FunctionInfo.ParameterItem("path", Res.propertyFunctionExecutorParam_1))
        }
}
