package kd.bos.olapServer.selects

/**
 * One column of a query result, read at the reader's current row.
 */
interface ISelectField {
    val name: String
    val currentValue: Any?
}
