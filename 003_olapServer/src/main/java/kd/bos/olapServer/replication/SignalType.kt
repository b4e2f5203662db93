/*
 * One-byte signal codes exchanged between master and slaves, with a lookup that turns a received
 * byte back into its type.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.tools.Res

enum class SignalType(val code:Byte) {
    CONTROL_CONNECT(0x01.toByte()),
    START_STREAM(0x02.toByte()),
    END_STREAM(0x03.toByte()),
    REDO_ACK(0x04.toByte()),
    SWITCH_TO_MASTER(0x05.toByte()),
    MASTER_CLOSE_ACK(0x06.toByte()),
    DATA_CONNECT(0x3F.toByte()),
    AGREE(0x41.toByte()),
    DISAGREE(0x42.toByte()),
    MASTER_CLOSE(0x43.toByte()),
    KEEP_ALIVE(0x44.toByte());

    companion object {
        fun byteToSignalType(value: Byte): SignalType {
            return byteToSignalType(value.toInt())
        }

        /**
         * All codes are below 0x80, so the sign-extending toInt leaves them equal to their
         * constants; any other value throws a not-supported exception.
         */
        private fun byteToSignalType(value: Int): SignalType {
            return when (value) {
                0x01 -> CONTROL_CONNECT
                0x02 -> START_STREAM
                0x03 -> END_STREAM
                0x04 -> REDO_ACK
                0x05 -> SWITCH_TO_MASTER
                0x06 -> MASTER_CLOSE_ACK
                0x3F -> DATA_CONNECT
                0x41 -> AGREE
                0x42 -> DISAGREE
                0x43 -> MASTER_CLOSE
                0x44 -> KEEP_ALIVE
                else -> throw Res.getNotSupportedException(Res.signalTypeException_1, value)
            }
        }
    }
}
