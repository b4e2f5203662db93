package kd.bos.olapServer.storages

interface IMutableFixedNumberMap : IImmutableFixedNumberMap {
    /**
     * Gives the position a new fixed number when it has none yet.
     */
    fun getOrCreateFixedNumber(position: Int): Int
}
