package kd.bos.olapServer.collections

/**
 * Supplies the containers a big list is split into; every container but the last is full.
 */
interface IBigListProvider<out TContainer> {
    val containerCount: Int

    val firstContainer: TContainer

    val lastContainer: TContainer

    fun getContainer(containerIndex: Int): TContainer

    /**
     * Creates the missing containers up to containerIndex.
     */
    fun getOrAddContainer(containerIndex: Int): TContainer
}
