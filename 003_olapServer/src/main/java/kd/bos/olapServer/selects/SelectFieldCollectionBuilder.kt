/*
 * Builds the select fields that read one set of rows; all of them share one row count, resource
 * container and row index iterator. The kind of dimension field depends on how many members the
 * query's filter keeps for that dimension.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.collections.ImmutableListBooleanByBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.pools.TaskResourceContainer

class SelectFieldCollectionBuilder(private val resourceContainer: TaskResourceContainer, private val rowCount: Int, private val rowIndexItr: IRowIndexIterator) {

	internal fun buildSelectField(selectDim: Dimension ,querySession:QuerySession): IDimensionSelectField {
		return buildSelectField(selectDim, querySession.getDimensionFilterMembers(selectDim))
	}

	private fun buildSelectField(selectDim: Dimension, members: Collection<Member>?): IDimensionSelectField {
		return if (members != null) {
			val size = members.size
			// By filter member count: 0 gives an empty field, 1 a single-member field, 2 to 5 one
			// row bitmap per member, and 6 or more the full dimension list.
			when {
				size == 0 -> EmptyDimensionSelectField(selectDim)
				size == 1 -> DimensionSelectFieldOne(selectDim, members.first())
				2 <= size && 5 >= size -> {
					val memberArray=  members.toTypedArray()
					val result =  Array<IImmutableListBoolean>(members.size){
						// Each member's query bitmap is read as a boolean list of rowCount
						// entries.
						ImmutableListBooleanByBitmap(resourceContainer.getQueryBitmap(selectDim,memberArray[it]) as IImmutableBitmap,rowCount)
					}
					DimensionSelectFieldMore(selectDim, result, memberArray, rowIndexItr)
				}
				else -> createSelectDimension(selectDim)
			}
		} else {
			// With no filter members, a dimension that has exactly one member still uses the
			// single-member field.
			if(selectDim.members.count==1){
				DimensionSelectFieldOne(selectDim, selectDim.members.get(0))
			}else createSelectDimension(selectDim)
		}
	}

	private fun createSelectDimension(selectDim: Dimension): IDimensionSelectField {
		return DimensionSelectField(selectDim.name, selectDim, resourceContainer.getDimensionList(selectDim), rowIndexItr)
	}

	fun buildSelectField(selectMeasure: Measure): IMeasureSelectField {
		return MeasureSelectField(selectMeasure.name, resourceContainer.getMeasureList(selectMeasure), rowIndexItr)
	}

	fun buildRowIndexSelectField():RowIndexSelectField{
		return RowIndexSelectField(rowIndexItr)
	}
}
