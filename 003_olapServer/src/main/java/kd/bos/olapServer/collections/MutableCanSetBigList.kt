/*
 * Lets an element at any existing position of a big list be overwritten, by splitting the flat
 * index into a container number and an offset within that container.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.tools.Res

/**
 * 可支持任意索引赋值的大列表
 */
internal class MutableCanSetBigList<TElement>(provider: IBigListProvider<out IMutableCanSetList<TElement>>,
                                   containerMaxSize: Int)
    : MutableBigList<TElement,IMutableCanSetList<TElement>>(provider, containerMaxSize),IMutableCanSetList<TElement>{
    override fun set(index: Int, value: TElement) {
        if (index in 0 until containerMaxSize) {
            provider.firstContainer.set(index, value)
        } else if (index in 0 until _count) {
            // With containerMaxSize 1000, index 2500 goes to container 2 at offset 500; the first
            // container is reached directly by the earlier branch.
            val containerIndex = index / containerMaxSize
            val relativeIndex = index % containerMaxSize
            val container = provider.getContainer(containerIndex)
            container.set(relativeIndex, value)
        } else {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2,index,count)
        }
    }
}
