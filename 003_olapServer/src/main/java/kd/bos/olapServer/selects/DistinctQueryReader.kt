/*
 * Drops rows from a reader whose select fields are all dimension fields when their combination of
 * member positions has already been returned. Each row's positions are written into data, the
 * array given to rowKey, and checked against a hash set built on pool buffers. The key encoding is
 * sized from the member positions each queried dimension may take under the query filter.
 */
package kd.bos.olapServer.selects

import java.math.BigInteger

import kd.bos.olapServer.collections.IMutableSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.BigIntegerConverter
import kd.bos.olapServer.memoryMappedFiles.HashDimensionKeysSet
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.LongConverter
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableListBigIntegerEntry
import kd.bos.olapServer.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer.memoryMappedFiles.MutableSetT
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.storages.converters.DimensionKeysWithoutCube
import kd.bos.olapServer.storages.converters.DimensionKeysWithoutCubeBigIntConverter
import kd.bos.olapServer.storages.converters.DimensionKeysWithoutCubeLongConverter
import kd.bos.olapServer.tools.Res

class DistinctQueryReader(pool: ByteBufferResourcePool, private val cube: Cube, private val query: Query, private val parent: IQueryReader) : IQueryReader {
    override val selectFields: ISelectFieldCollection
        get() = parent.selectFields

    companion object {
        const val LimitCount = 1000000L
    }

    /**
     * A reused row buffer: slot i holds the member position from select field i, and every slot
     * starts at -1 before the first row.
     */
    val data: IntArray
    private val multiSet: IMutableSet<IDimensionKeys>
    private val rowKey: DimensionKeysWithoutCube
    private val dimSelectFields: List<IDimensionSelectField>

    init {
        // More than one field is required; distinct() sends single-field readers to
        // SingleDistinctQueryReader instead.
        require(selectFields.count > 1)
        val size = query.dimensions.count
        data = IntArray(size) { -1 }
        rowKey = DimensionKeysWithoutCube(data)
        dimSelectFields = parent.selectFields.map { it as IDimensionSelectField }
        // Each query dimension needs exactly one select field, since slot i of the key comes from
        // field i.
        require(rowKey.count == dimSelectFields.size)

        var resProvider = CachedByteBufferProvider(pool)

        val bucketMetadata = ArrayMetadata(resProvider.getOrCreate("buckets.dat", false))
        val valueMetadata = ListMetadata(resProvider.getOrCreate("entries.dat", false))
        val bucket = MutableArrayInt(bucketMetadata)
        // The member positions allowed per query dimension, computed once here because the getter
        // rebuilds them on every access.
        val dimInfo = this.dimInfo
        val converter = BigIntegerConverter(dimInfo)
        // keys that fit in a long use the compact long set, otherwise fall back to BigInteger keys
        multiSet = if (converter.maxValue.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) < 0) {
            val valueList = MutableListLongEntry(valueMetadata)
            val longSet = MutableSetT(bucket, valueList)
            val dimKeysConverter = DimensionKeysWithoutCubeLongConverter(LongConverter(dimInfo))
            HashDimensionKeysSet(dimKeysConverter, longSet)
        } else {
            val dimKeysConverter = DimensionKeysWithoutCubeBigIntConverter(converter)
            // The fixed entry width is the byte length of maxValue in its two's-complement form.
            val valueList = MutableListBigIntegerEntry(valueMetadata, converter.maxValue.toByteArray().size)
            val bigIntSet = MutableSetT(bucket, valueList)
            HashDimensionKeysSet(dimKeysConverter, bigIntSet)
        }
    }

    /**
     * For each query dimension, lists the positions of the members named by DimensionFilters on
     * it, or all of its members if there are none. Example: dimensions [A,B], a filter keeping A's
     * members at positions 2 and 5, and B with four members at 0..3 give [[2,5],[0,1,2,3]].
     */
    private val dimInfo: Array<MutableList<Int>>
        get() {
            val dimNames = query.dimensions.map { it.name }
            val dimInfo = Array<DimensionFilter>(dimNames.size) { DimensionFilter(cube.dimensions.get(dimNames[it])) }
            // Maps a cube dimension position to its index in the query; -1 marks dimensions that
            // are not queried.
            val indexMap = IntArray(cube.dimensions.count) { -1 }
            for ((index, name) in dimNames.withIndex()) {
                indexMap[cube.dimensions.get(name).position] = index
            }
            val filter = query.filter
            if (filter != null) {
                val dimFilterList = ArrayList<DimensionFilter>()
                fillChildrenFromFilter(filter, dimNames, dimFilterList)
                for (dimFilter in dimFilterList) {
                    val dimension = dimFilter.dimension
                    val members = dimFilter.members
                    val index = indexMap[dimension.position]
                    require(index != -1)
                    val dimInfoMembers = dimInfo[index].members
                    // Several filters on one dimension all append their members, so the same
                    // member may be listed more than once.
                    dimInfoMembers.addAll(members)
                }
            }
            for (dimIndex in dimNames.indices) {
                val dimInfoMembers = dimInfo[dimIndex].members
                if (dimInfoMembers.isEmpty()) {
                    dimInfoMembers.addAll(cube.dimensions.get(dimNames[dimIndex]).members)
                }
            }
            return Array(dimInfo.size) { i -> dimInfo[i].members.map { it.position }.toMutableList() }
        }

    /**
     * Walks the filter tree depth-first and adds each descendant DimensionFilter on a queried
     * dimension after its own descendants; the filter passed in at the top is not itself tested.
     */
    private fun fillChildrenFromFilter(filter: Filter, dimNames: List<String>, mutableList: MutableList<DimensionFilter>) {
        if (filter.hasChildren) {
            val iterator = filter.children
            while (iterator.hasNext()) {
                val f = iterator.next()
                fillChildrenFromFilter(f, dimNames, mutableList)
                if (f is DimensionFilter) {
                    if (dimNames.contains(f.dimension.name)) {
                        mutableList.add(f)
                    }
                }
            }
        }
    }

    private fun fillRowKey() {
        for (i in 0 until dimSelectFields.size) {
            data[i] = dimSelectFields.get(i).current
        }
    }

    /**
     * Advances the parent until it finds a row whose key is not yet in the set, records that key
     * and returns true; returns false as soon as the parent runs out.
     */
    override fun next(): Boolean {
        if (!parent.next()) {
            return false
        }
        fillRowKey()
        while (multiSet.contains(rowKey)) {
            if (!parent.next())
                return false
            fillRowKey()
        }
        multiSet.getOrPut(rowKey)
        return true

    }

    override fun close() {
        parent.close()
    }


}

/**
 * Picks a distinct reader for this reader; on any failure, including a failed require, this reader
 * is closed before the exception is rethrown.
 */
fun IQueryReader.distinct(pool: ByteBufferResourcePool, cube: Cube, query: Query): IQueryReader {
    try {
        require(this.selectFields.count >= 1)
        for (i in 0 until this.selectFields.count) {
            if (this.selectFields[i] !is IDimensionSelectField)
                throw Res.getRuntimeException(Res.distinctQueryReaderException_1)
        }

        return if (this.selectFields.count == 1) {
            SingleDistinctQueryReader(this)
        } else {
            DistinctQueryReader(pool, cube, query, this)
        }
    } catch (ex: Exception) {
        this.close()
        throw ex
    }
}
