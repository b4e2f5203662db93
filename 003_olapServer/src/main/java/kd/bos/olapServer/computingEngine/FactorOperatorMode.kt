/*
 * Operator kinds: plus, subtract, and OTHER for any other operator.
 */
package kd.bos.olapServer.computingEngine

enum class FactorOperatorMode{
    PLUS,
    SUBTRACT,
    OTHER
}
