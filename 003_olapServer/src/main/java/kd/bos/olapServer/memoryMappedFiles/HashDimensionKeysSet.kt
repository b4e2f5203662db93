/*
 * Exposes a key set under a different key type by converting every incoming key with converter.toX
 * and passing it to source, and converting keys read back with toY. Indexes and count come
 * unchanged from source. force and close are forwarded only when source implements IDataContainer
 * or Closeable; otherwise they do nothing.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IGetOrAddStrategy
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableSet

class HashDimensionKeysSet<TVirtualKey, TRealKey>(private val converter:IConverter<TRealKey, TVirtualKey>, private val source:IMutableIndexMap<TRealKey>)
    : IMutableSet<TVirtualKey>,IMutableIndexMap<TVirtualKey>,  Closeable, IDataContainer {
    /**
     * getOrAdd gives an index, and this reports true when that index is zero or more, whether the
     * key was found or added.
     */
    override fun getOrPut(key: TVirtualKey): Boolean {
        return source.getOrAdd(converter.toX(key)) >=0
    }

    override fun contains(key: TVirtualKey): Boolean {
        return source.getKeyIndex(converter.toX(key)) >= 0
    }

    override fun getOrAdd(key: TVirtualKey, strategy: IGetOrAddStrategy?): Int {

        return source.getOrAdd(converter.toX(key),strategy)
    }

    override fun add(key: TVirtualKey): Int {
        return source.add(converter.toX(key))
    }

    override fun getKey(index: Int): TVirtualKey {
        return converter.toY(source.getKey(index))
    }

    override fun getKeyIndex(key: TVirtualKey): Int {
        return source.getKeyIndex(converter.toX(key))
    }

    override val count: Int
        get() = source.count


    /**
     * A source that is not an IDataContainer has nothing flushed.
     */
    override fun force() {

        (source as? IDataContainer)?.force()

    }


    override fun close() {
        (source as? Closeable)?.close()
    }


}
