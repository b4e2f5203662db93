/*
 * Lists redo record kinds with their numeric codes. byteToRedoType maps a code back to its kind
 * and throws a not-supported exception for any value outside 1 to 4.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.tools.Res

enum class RedoType(val code: Int) {
    INSERT(1),
    UPDATE(2),
    METADATA(3),
    CubeRecover(4);

    companion object {

        fun byteToRedoType(value: Int): RedoType {
            return when (value) {
                INSERT.code -> INSERT
                UPDATE.code -> UPDATE
                METADATA.code -> METADATA
                CubeRecover.code -> CubeRecover
                else -> throw Res.getNotSupportedException(Res.RedoTypeException_1, value)
            }
        }

    }
}
