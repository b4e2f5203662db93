/*
 * Exposes the original aggregation unit plus settable slots for its expanded form, which may be
 * null, and an expanding flag.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit

//基于查询单元可以获得查询表达式展开后的结果
//实现这个接口，证明这个查询单元的计算依赖于其原始表达式展开后的结果
interface IWrapAggUnit {
    val original: MultiDimensionAggUnit
    var expandedExpression: MultiDimensionAggUnit?
    var expanding:Boolean
}
