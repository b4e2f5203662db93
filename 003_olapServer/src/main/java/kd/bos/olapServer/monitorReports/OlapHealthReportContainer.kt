/*
 * Routes health reports by cube: a null cube goes to the olap workspace's own container, a named
 * cube to that cube workspace's container; listing merges the workspace container with those of
 * loaded cube workspaces.
 */
package kd.bos.olapServer.monitorReports

import kd.bos.olapServer.storages.OlapWorkspace

class OlapHealthReportContainer(private val olapWorkspace: OlapWorkspace) {
    fun commit(healthReport: HealthReport) {
        val cubeName = healthReport.cube
        if (cubeName == null) {
            olapWorkspace.healthReports.commit(healthReport)
        } else {
            olapWorkspace.getCubeWorkspace(cubeName).healthReports.commit(healthReport)
        }
    }

    fun solveById(id: String, cubeName: String?) {
        if (cubeName == null) {
            olapWorkspace.healthReports.solveById(id)
        } else {
            olapWorkspace.getCubeWorkspace(cubeName).healthReports.solveById(id)
        }
    }

    /**
     * Only the workspace-level container is searched, so tagged reports filed under a cube stay.
     */
    fun solveByTag(tag: String) {
        olapWorkspace.healthReports.solveByTag(tag)
    }

    fun getReports(excludeTag: String): Array<PlainHealthReport> {
        val reports = ArrayList<PlainHealthReport>()

        reports.addAll(olapWorkspace.healthReports.getReports(excludeTag))

        // Cube workspaces outside loadedWorkspaces are not visited, so their reports are not
        // listed.
        for (workspace in olapWorkspace.loadedWorkspaces) {
            reports.addAll(workspace.healthReports.getReports(excludeTag))
        }

        return reports.toTypedArray()
    }
}
