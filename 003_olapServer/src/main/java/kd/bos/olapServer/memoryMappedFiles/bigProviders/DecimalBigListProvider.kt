/*
 * Holds a list of Decimal6f values split across containers, where each container is a
 * MutableListDecimal over the list metadata of its own resource. Unlike the can-set provider, it
 * has no read-only empty case, and it supports cloning by container count.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListDecimal

import org.decimal4j.immutable.Decimal6f

/**
 * Big list of decimals that is backed by memory mapped files.
 */
class DecimalBigListProvider : AbstractBigListProvider<IMutableCanSetList<Decimal6f>> {

    constructor(files: DecimalBigListFileProvider, isReadOnly: Boolean)
            : super(files, isReadOnly) {
    }

    /**
     * A mutable decimal list is returned even when the provider is read-only, because this method
     * does not check isReadOnly.
     */
    override fun getOrAddContainerCore(containerIndex: Int): IMutableCanSetList<Decimal6f> {
        val bufferRes = createResource(containerIndex)
        val metadata = ListMetadata(bufferRes)
        return MutableListDecimal(metadata)
    }

    /**
     * Delegates to the clone constructor, which hands the new count to the base class without
     * rebuilding containers here.
     */
    override fun clone(newContainerCount: Int): DecimalBigListProvider {
        return DecimalBigListProvider(this, newContainerCount)
    }

    /**
     * Creates a cloned provider from an existing one.
     */
    constructor(cloneObj: DecimalBigListProvider, newContainerCount: Int)
            : super(cloneObj, newContainerCount) {
    }
}
