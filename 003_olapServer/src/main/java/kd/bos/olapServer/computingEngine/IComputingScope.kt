package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Member

/**
 * The values a unit reads while it computes one target row.
 */
interface IComputingScope {
    fun getValue(factor: Factor): Any?

    fun getValue(data: OverrideData): Any?

    fun getValue(member: Member): Any?

    fun getValue(dimAndMembers: String): Any?

    /**
     * Slot 0 holds the JavaScript context, slot 1 the Fel context.
     */
    fun getInternalVariable(varIndex: Int): Any
}
