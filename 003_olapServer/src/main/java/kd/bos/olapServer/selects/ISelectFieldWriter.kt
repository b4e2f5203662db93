package kd.bos.olapServer.selects

/**
 * Writes the current value of one select field to its output.
 */
interface ISelectFieldWriter {
    val field: ISelectField
    fun write()
}
