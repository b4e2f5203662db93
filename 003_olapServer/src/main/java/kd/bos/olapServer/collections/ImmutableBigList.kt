/*
 * Presents a chain of fixed-capacity containers from a provider as one read-only list. Every
 * container except the last is taken to be full at containerMaxSize elements, so an index splits
 * into container number and offset by division and remainder. The first container is read straight
 * from the provider, and closing the list closes the provider when it is Closeable.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

import kd.bos.olapServer.tools.Res

open class ImmutableBigList<TElement, TContainer : IImmutableList<out TElement>>(
    provider: IBigListProvider<TContainer>,
    protected val containerMaxSize: Int
) : IImmutableList<TElement>, Closeable {

    protected val provider: IBigListProvider<TContainer> = provider

    /**
     * With containerMaxSize 1000 and three containers whose last holds 250 elements, the count is
     * 2*1000+250 = 2250; no containers gives 0.
     */
    protected var _count: Int = if (provider.containerCount == 0) 0 else (provider.containerCount - 1) * containerMaxSize + provider.lastContainer.count

    /**
     * 元素的数量
     */
    override val count: Int
        get() {
            return this._count
        }

    /**
     * 根据元素位序找到所在容器，并以容器及相对位序调用函数
     *
     * @param index 位序
     * @param func 作用于容器及相对位序的函数
     * @return 函数的结果
     */
    protected fun <R> invoke(index: Int, func: (TContainer, Int) -> R): R {
        if (0 <= index && containerMaxSize > index) {
            return func(provider.firstContainer, index)
        } else if (0 <= index && _count > index) {
            val containerIndex = index / containerMaxSize
            val relativeIndex = index % containerMaxSize
            return func(provider.getContainer(containerIndex), relativeIndex)
        } else {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, count)
        }
    }

    /**
     * 根据元素位序获取元素
     *
     * @param index 位序
     * @return 返回匹配位序的元素
     */
    override operator fun get(index: Int): TElement {
        if (0 <= index && containerMaxSize > index) {
            return provider.firstContainer[index]
        } else if (0 <= index && _count > index) {
            // For index 2100 with containerMaxSize 1000 this gives container 2, offset 100.
            val containerIndex = index / containerMaxSize
            val relativeIndex = index % containerMaxSize
            return provider.getContainer(containerIndex)[relativeIndex]
        } else {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, count)
        }
    }

    override fun close() {
        (provider as? Closeable)?.close()
    }
}
