/*
 * Lets a long-running operation ask whether it should keep going.
 */
package kd.bos.olapServer.common

public interface IContinueToken {
    fun canContinue(): Boolean
}
