package kd.bos.olapServer.dataSources

/**
 * The "multiAgg" form of [MultiDimensionAggExpression], read into the same axes.
 */
class MultiDimensionAggExpressionV0 : MultiDimensionAggExpression()
