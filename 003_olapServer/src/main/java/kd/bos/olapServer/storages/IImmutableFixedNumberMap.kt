package kd.bos.olapServer.storages

/**
 * Two-way lookup between the fixed numbers stored for a dimension and its member positions.
 */
interface IImmutableFixedNumberMap {
    fun getPositionByFixedNumber(fixedNumber: Int): Int

    /**
     * Returns -1 when the position has no fixed number.
     */
    fun tryGetFixedNumberByPosition(position: Int): Int
}
