/*
 * Keeps health reports keyed by id and registers each stored report with the shared access
 * strategy collection, unregistering it on removal; every method is synchronized on the container,
 * so map and collection change together.
 */
package kd.bos.olapServer.monitorReports

import kd.bos.olapServer.security.AccessStrategyCollection
import java.util.HashMap

class HealthReportContainer(private val accessStrategy: AccessStrategyCollection) {
    private val _reports = HashMap<String, HealthReport>()

    @Synchronized
    fun commit(report: HealthReport) {
        val reportKey = report.id
        // A report with an existing id replaces the old one, which is unregistered first so no
        // stale entry stays.
        val oldReport = _reports.put(reportKey, report)
        if (oldReport != null)
            accessStrategy.remove(oldReport)
        accessStrategy.add(report)
    }

    @Synchronized
    fun solveById(reportId: String) {
        val oldReport = _reports.remove(reportId)
        if (oldReport != null)
            accessStrategy.remove(oldReport)
    }

    @Synchronized
    fun solveByTag(tag: String) {
        // Removing through the values view drops whole map entries; reports with null tags are
        // kept.
        _reports.values.removeIf {
            val removeIt = it.tags?.contains(tag) ?: false
            if (removeIt) {
                accessStrategy.remove(it)
            }
            removeIt
        }
    }

    @Synchronized
    fun getReports(excludeTag: String): Array<PlainHealthReport> {
        // An empty excludeTag disables filtering.
        return if (excludeTag.isEmpty())
            _reports.values.toTypedArray<PlainHealthReport>()
        else
            _reports.values.filter { !(it.tags?.contains(excludeTag) ?: false) }.toTypedArray<PlainHealthReport>()
    }
}
