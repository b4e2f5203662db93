/*
 * Big list of arbitrary values. Its clone copies the provider through clone2 with the same
 * container size.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.ImmutableBigList
import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListProvider

class ImmutableBigListAny(provider: BigCanSetListProvider<IImmutableList<Any?>>, containerMaxSize: Int)
    : ImmutableBigList<Any?, IImmutableList<Any?>>(provider, containerMaxSize), ICloneable<ImmutableBigListAny> {

    override fun clone(): ImmutableBigListAny {
        @Suppress("UNCHECKED_CAST")
        return ImmutableBigListAny((provider as BigCanSetListProvider<IImmutableList<Any?>>).clone2(containerMaxSize), containerMaxSize)
    }
}
