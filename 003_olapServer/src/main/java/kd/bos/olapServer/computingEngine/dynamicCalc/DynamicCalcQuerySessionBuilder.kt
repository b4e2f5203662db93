/*
 * Picks the session for a query. It returns a DynamicCalcSession when dynamic calculation is
 * enabled, the query does not exclude its results, and the expanded filter actually contains
 * dynamic members; otherwise it returns the workspace's ordinary session.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace

object DynamicCalcQuerySessionBuilder {
    fun createQuerySession(cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool, query: Query, isParallel: Boolean, isSimpleFilter: Boolean): IQuerySession {
        // The filter helper is built only when its result could be used; the fallback path ignores
        // resourcePool and isSimpleFilter.
        val helper = if (dynamicCalcEnabled && !query.excludeDynamicCalcResult)
            ExpandedDimensionFilter(
                cubeWorkspace.metadata,
                query.filter,
                query.includeDynamicMemberWhenNullFilter
            ) else null
        return if (helper != null && helper.containDynamicCalc) // 开启动态成员计算，并且查询中确实包含了动态成员
            DynamicCalcSession(
                cubeWorkspace,
                resourcePool,
                query,
                helper,
                isParallel,
                isSimpleFilter
            ) else cubeWorkspace.createQuerySession(query, isParallel)
    }
}
