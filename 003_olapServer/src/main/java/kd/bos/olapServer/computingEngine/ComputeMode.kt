/*
 * Lists three compute modes; the values carry no behavior here.
 */
package kd.bos.olapServer.computingEngine

enum class ComputeMode {
    Default,
    Full,
    FullNull
}
