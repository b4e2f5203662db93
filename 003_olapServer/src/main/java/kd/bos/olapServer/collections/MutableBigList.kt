/*
 * Appends elements across fixed-size containers obtained from a provider. add places index count
 * in container count / containerMaxSize, so with containerMaxSize 1000 index 2500 goes to
 * container 2. force is passed on only when the provider is an IDataContainer.
 */
package kd.bos.olapServer.collections

internal open class MutableBigList<TElement, TContainer:IMutableList<TElement>>(
    provider: IBigListProvider<TContainer>,
    containerMaxSize:Int)
    :ImmutableBigList<TElement, TContainer>(provider, containerMaxSize), IMutableList<TElement>, IDataContainer {

    override fun add(value: TElement): Int {
        val addIndex = count
        provider.getOrAddContainer(addIndex / containerMaxSize).add(value)
        _count = addIndex + 1
        return addIndex
    }

    override fun force() {
        (this.provider as? IDataContainer)?.force()
    }
}
