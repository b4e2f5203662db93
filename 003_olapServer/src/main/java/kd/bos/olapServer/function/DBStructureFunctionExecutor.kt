/*
 * Serves the getDBStructure function, listing the names of every cube in the OLAP workspace
 * metadata as a JSON array string under "cubes". The cube workspace and parameters are not used.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class DBStructureFunctionExecutor : IFunctionExecutor {
    override val name: String get() = "getDBStructure";

    override val description: String get() = Res.DBStructureFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val cubes = ArrayList<String>();
        // Names are collected in the metadata's iteration order. For example, cubes A and B give
        // ["A","B"], and no cubes give [].
        for (cubeEntry in olapWorkspace.metadata.cubes) {
            cubes.add(cubeEntry.name);
        }
        val propertyBag = PropertyBag();
        val s = JsonHelper.mapper.writeValueAsString(cubes);
        propertyBag.set("cubes", s);
        return propertyBag
    }

    override val functionInfo: FunctionInfo get() = FunctionInfo(name, description, true, false)
            .addResult(FunctionInfo.ResultItem("cubes", null, FunctionInfo.TypeJson))
}
