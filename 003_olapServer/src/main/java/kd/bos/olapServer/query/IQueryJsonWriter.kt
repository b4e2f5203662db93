/*
 * Declares steps for writing a query result's head, rows and end, plus the registration of
 * dimension and measure select fields.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField

internal interface IQueryJsonWriter {
	fun writeHead()
	fun writeRow()
	fun writeEnd()

	fun addDimensionField(dimField : IDimensionSelectField)
	fun addMeasureField(meaField : IMeasureSelectField)
}
