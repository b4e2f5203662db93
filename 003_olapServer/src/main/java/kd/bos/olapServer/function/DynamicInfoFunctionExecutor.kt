/*
 * Serves the isEnableDynamic function, reporting the global dynamicCalcEnabled setting under
 * "isEnable". The result does not depend on either workspace or on the parameters.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class DynamicInfoFunctionExecutor : IFunctionExecutor {
    override val name: String get() = "isEnableDynamic";

    override val description: String get() = Res.DynamicInfoFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val propertyBag = PropertyBag();
        // The setting is stored in its string form, not as a typed value.
        propertyBag.set("isEnable", dynamicCalcEnabled.toString());
        return propertyBag;
    }

    /**
     * The result is declared as a bool, so callers are told to parse the string as a Boolean.
     */
    override val functionInfo: FunctionInfo get() = FunctionInfo(name, description, true, false)
            .addResult(FunctionInfo.ResultItem("isEnable", null, FunctionInfo.TypeBool))
}
