package kd.bos.olapServer.collections

/**
 * Two-way conversion: toX turns a Y into its X form and toY turns it back.
 */
interface IConverter<X, Y> {
    fun toX(y: Y): X

    fun toY(x: X): Y
}
