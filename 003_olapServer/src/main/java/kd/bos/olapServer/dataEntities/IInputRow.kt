package kd.bos.olapServer.dataEntities

/**
 * A row to write: the member of each dimension and the value of each measure.
 */
interface IInputRow {
    val keys: IDimensionKeys
    val values: IMeasureValues

    fun setDimensionValue(dimensionName: String, memberName: String)
    fun setDimensionValue(dimensionIndex: Int, memberIndex: Int)
    fun setMeasureValue(measureName: String, value: Any?)

    fun getDimensionName(dimensionIndex: Int): String
    fun getMemberName(dimensionIndex: Int): String
    fun getMeasureName(measureIndex: Int): String
}
