/*
 * Holds a multi-dimension aggregation as its list of axes, read and written as the JSON "axes"
 * array.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 多维聚合计算项：每个轴在一个维度上给出聚合公式和固定成员，各轴组合成一次多维聚合。
 */
open class MultiDimensionAggExpression : IExpressionItem {
    @JsonProperty("axes")
    val axes: MutableList<AggAxis> = ArrayList()
}
