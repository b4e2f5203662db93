/*
 * Gathers health reports from the top-level workspace and from each loaded workspace, filtered by
 * excludeTag. Returns them all as one JSON array string under the result key reports.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.monitorReports.PlainHealthReport
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class HealthReportFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getHealthReport"

    override val description: String
        get() = Res.healthReportFunctionExecutorDescription

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(this.name, this.description, true, false)
            .addResult(FunctionInfo.ResultItem("reports", null, FunctionInfo.TypeJson))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // A missing excludeTag reads as an empty string.
        val excludeTag = parameters["excludeTag"]
        // The top-level workspace's reports come first, followed by each loaded workspace's
        // reports in iteration order.
        val reports = ArrayList<PlainHealthReport>()
        reports.addAll(olapWorkspace.healthReports.getReports(excludeTag))
        olapWorkspace.loadedWorkspaces.forEach {
            reports.addAll(it.healthReports.getReports(excludeTag))
        }

        val propertyBag = PropertyBag()
        
        // The writer is bound to the array type, so the list serializes as a JSON array of
        // PlainHealthReport; with no reports the string is [].
        val writer = JsonHelper.mapper.writerWithType(Array<PlainHealthReport>::class.java)
        val s1 = writer.writeValueAsString(reports.toTypedArray())
        propertyBag["reports"] = s1
        return propertyBag
    }

}
