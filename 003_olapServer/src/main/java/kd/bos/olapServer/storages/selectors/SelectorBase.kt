/*
 * Holds the buffer provider and selector context for subclass selectors; create passes both to a
 * supplied function and returns its result.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

abstract class SelectorBase(protected val bufferProvider: IByteBufferProvider,
                            protected val ctx: SelectorContext) {

    protected fun <T>create(createFun:(IByteBufferProvider,SelectorContext)-> T):T{
        return createFun(bufferProvider, ctx)
    }
}
